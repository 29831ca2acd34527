/*
 * Mirrors one native table into the matching metadata Table from the shared Structure, and
 * attaches change listeners to that Table. open() must run first: it fetches the initial snapshot
 * and stores the table descriptor. publicRefresh() hands that descriptor back to the library to
 * add the table before each refresh. The bytes returned by either call are fed to Table.readData.
 */
package p.moex_gate.natives;

import java.io.ByteArrayInputStream;

import mice.event.TableChangeEventListener;
import mice.metadata.Structure;
import mice.metadata.Table;

import p.moex_gate.TableID;

public class MOEXTable {
	protected int idx;
	protected TableID id;
	protected MOEXGateway mg;
	protected OpenTableResult opentTable;
	protected Table table;
	protected Structure struct = Structure.getStructure();

	/**
	 * Stays at this sentinel until an open succeeds. A failed open leaves it unchanged, and
	 * publicRefresh() then passes it as is.
	 */
	protected int tableDescriptor = Integer.MIN_VALUE;

	public MOEXTable(MOEXGateway mg, int idx, TableID id) {
		System.err.println("Creating new MOEXTable: " + id + " idx=" + idx);
		this.mg = mg;
		this.idx = idx;
		this.id = id;
		
		table = struct.getTable(id.getTableName());
		if (table == null){
			System.err.println("No such table in meta structure ! name= "+id.getTableName());
		}
	}

	public void open() {
		// Without explicit params from the TableID, the field names from the table metadata are
		// requested.
		String params = id.getParams();
		if (params == null)
			params = new String(table.getFieldsNamesSpace());
		System.out.println("MOEXTable open :: " + id.getTableName() + " params= '"+params+"'");
		opentTable = mg.MTEOpenTable(idx, id.getTableName(), params, 0);
		if (opentTable.isOpenSuccessful()) {
			System.out.println("MOEXTable open :: successfull id=" + opentTable.getTableDescriptor());
			tableDescriptor = opentTable.getTableDescriptor();
			
			try {
				// Errors while applying data are logged and swallowed, so the descriptor stays set
				// and later refreshes still run.
				table.readData(new ByteArrayInputStream(opentTable.getData()));
			} catch (Exception e) {
				System.out.println("Exception occured while applying data. "+ e);
				e.printStackTrace();
			}

		} else {
			System.out.println("MOEXTable open :: failed. with error = " + mg.MTEErrorMsgEx(opentTable.getTableDescriptor(), "Russian") + " mes = " + opentTable.getErrorString());
		}
	}

	public void publicRefresh() {

		int errcode = mg.MTEAddTable(idx, tableDescriptor, 0);
		// A failed add is only logged; the refresh is attempted anyway.
		if (errcode != 0)
			System.err.println("MOEXTable : publicRefresh add errorcode =" + errcode + " ("
					+ mg.MTEErrorMsgEx(errcode, "Russian") + ")");
		opentTable = mg.MTERefresh(idx);
		// -1000: the refresh did not return exactly one table
		if (opentTable.getErrorCode() == -1000){
			return;
		}
		if (opentTable.isOpenSuccessful()) {
			System.err.println("MTERefresh : successful. tableID= " + tableDescriptor + " data size "
					+ opentTable.getDataSize());

			try {
				table.readData(new ByteArrayInputStream(opentTable.getData()));
			} catch (Exception e) {
				System.err.println("Exception occured while applying data. "+ e);
				e.printStackTrace();
			}
			
		} else {
			System.err.println("MTERefresh : failed. tableID= " + tableDescriptor + " data size "
					+ opentTable.getDataSize() + " " + mg.MTEErrorMsgEx(opentTable.getTableDescriptor(), "Russian") + " mes = " + opentTable.getErrorString());
		}
	}
	
	public void subscribeListener(TableChangeEventListener tChListener){
		table.addListener(tChListener);
	}

	public void unsubscribeListener(TableChangeEventListener tChListener){
		table.removeListener(tChListener);
	}
	

}
