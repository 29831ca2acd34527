/*
 * Holds one Cell per Column, in the same order, and updates them from a stream that carries either
 * every cell or a listed subset. readData reads a count byte, an int length, then cell bytes, and
 * records which indexes arrived so they can be inspected afterwards. Keys are built from the
 * columns flagged as key and cached. The decimal key, made from the SECBOARD and SECCODE cells, is
 * what each Cell uses to find its price precision. Cells push their modification time into the row
 * whenever they copy or read data.
 */
package mice.data;

import java.io.IOException;
import java.io.InputStream;

import mice.metadata.Column;

import util.DataHandler;

public class Row
{
	
	/**
	 * Cached by getKey; setting it to null or an empty string forces a rebuild on the next call.
	 */
	private String key = null;
	private String keyForDecNum = null;
	private final static String keyDelimter = "/";
	private final static String emptyKeyVal = "*";
	private Cell[] cells;
	private Column[] columns;
	private long lastmodify;
	
	//количество ячеек, определяется первым байтом, пришедшим в readData();
	//dataLen - пришедшие данные
	private int cellAmount;
	private int dataLen;
	
	private byte[] curFieldNums = null; //текущие номера полей 
	
	private boolean isDelete = false;
	
	public Row(Column[] columns)
	{
		this.columns = columns;
		cells = new Cell[columns.length];
		// Sized to the column count, which bounds how many indexes a partial update may list.
		curFieldNums = new byte[columns.length];
		
		for (int i=0; i<columns.length; i++)
		{
			cells[i] = new Cell(columns[i], this);
		}
	}
	public boolean isDelete() {
		return isDelete;
	}
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}	
	public void setModifyTime(long time)
	{
		lastmodify = time;
	}	
	
	public long getModifyTime()
	{
		return lastmodify;
	}
	
	public Column[] getColumns()
	{
		return columns;
	}
	
	public Column getColumn(String colName)
	{
		for (int i=0; i<columns.length; i++)
		{
			// Column names are trimmed before matching but colName is not, and the first match
			// wins.
			if (columns[i].getName().trim().equals(colName))
			{
				return columns[i];
			}
		}
		return null;
	}	
	
	public Cell getCellByColumnName(String colName)
	{
		for (int i=0; i<cells.length; i++)
		{
			if (cells[i].getColumn().getName().trim().equals(colName))
			{
				return cells[i];
			}
		}
		return null;
	}
	
	public int getCellIndexByColumnName(String colName)
	{
		for (int i=0; i<cells.length; i++)
		{
			if (cells[i].getColumn().getName().trim().equals(colName))
			{
				return i;
			}
		}
		return -1;
	}
	
	public Cell[] getCells()
	{
		return cells;
	}
	
	public Cell getCell(int index)
	{
		if (index>=0 && index<cells.length)
			return cells[index];
		else
			return null;
	}
	
	public void setCell(int index, Cell cell)
	{
		cells[index].copyData(cell);
	}
	
	public String getKey()
	{
		// Built once and cached, so later changes to key cells leave it unchanged until setKey
		// resets it.
		if (key == null || key.equals(""))
		{
			StringBuffer sbuf = new StringBuffer();
			for (int i=0; i<cells.length; i++)
			{
				// flag bit 1 marks a key column
				if ((cells[i].getColumn().getFlags() & Column.ffKey) == Column.ffKey)
				{
					String keyVal = (new String(cells[i].getData())).trim();
					if (keyVal.equals(""))
						keyVal = emptyKeyVal;
					sbuf.append(keyVal);
					sbuf.append(keyDelimter);
				}
			}
			
			key = sbuf.toString();
		}
		
		return key;
	}
	
	/**
	 * Unlike getKey, this is rebuilt on every call and joins the untrimmed full-width values with
	 * no delimiter.
	 */
	public String getKeyValue()
	{
		StringBuffer keyval = new StringBuffer();
		
		for (int i=0; i<cells.length; i++)
		{
			if ((cells[i].getColumn().getFlags() & Column.ffKey) == Column.ffKey)
			{
				keyval.append(new String(cells[i].getData()));
			}
		}
		
		return keyval.toString();
	}
	
	public String getKeyForDecNum()
	{
		// The result is empty when either named cell is missing, and an empty value is recomputed
		// on the next call because empty counts as not cached.
		if (keyForDecNum == null || keyForDecNum.equals(""))
		{
			StringBuffer sbuf = new StringBuffer();
			Cell board = getCellByColumnName("SECBOARD");
			Cell seccode = getCellByColumnName("SECCODE");
			if (board != null && seccode != null)
			{
				sbuf.append((new String(board.getData())).trim());
				sbuf.append((new String(seccode.getData())).trim());
			}
			
			keyForDecNum = sbuf.toString();
		}
		
		return keyForDecNum;
	}	
	
	public void setKey(String key)
	{
		this.key = key;
	}
	
	public int getReadedCellNum()
	{
		return cellAmount;
	}
	
	public byte[] getReadedCellIndexes()
	{
		return curFieldNums;
	}
	
	public int getReadedDataLength()
	{
		return dataLen;
	}
	
	public void setKeyForDecNum(String keyForDecNum)
	{
		this.keyForDecNum = keyForDecNum;
	}
	
	
	/**
	 * The clone's cells are replaced by cell clones that still refer to this row, so their later
	 * copies update this row's modify time, not the clone's.
	 */
	public synchronized Row cloneRow()
	{
		Row clone = new Row(columns);
		Cell[] cloneCells = clone.getCells();
		for (int i=0; i<cloneCells.length; i++)
		{
			cloneCells[i] = cells[i].cloneCell();
		}
		clone.setKey(getKey());
		clone.setKeyForDecNum(getKeyForDecNum());
		clone.setModifyTime(lastmodify);
		
		return clone;
	}
	
	
	/**
	 * Test two rows for equal key values
	 * @param row : Row :
	 * @return boolean : they are equal - true
	 */
	public boolean haveSameKey(Row row)
	{
		// Cells are matched by index, so both rows must share the same column layout.
		Cell[] compareCells = row.getCells();
		for (int i=0; i<columns.length; i++)
		{
			if ((columns[i].getFlags() & Column.ffKey) == Column.ffKey)
			{
				if (!cells[i].equals(compareCells[i]))
				{
					return false;
				}
			}
		}
		
		return true;
	}	
	/**
	 * Copies every non-empty cell of this row that differs into the given row.
	 * Both rows should have equal numbers of columns. Structure must be the same
	 */
	public void copyData(Row row)
	{
		Cell[] fromCells = row.getCells();
		
		// Rows of different width are left unchanged without any error.
		if (cells.length == fromCells.length)
		{
			for (int i=0; i<cells.length; i++)
			{
				// equals(null) compares against the zero-filled buffer, so all-zero cells are
				// skipped; changed cells are copied into the target row along with their own
				// timestamps.
				if (!cells[i].equals(null) && !cells[i].equals(fromCells[i]))
				{
					fromCells[i].copyData(cells[i]);
				}
			}			
		}
	}
	
	/**
	 * Only the cell bytes are zeroed; the cached keys and the modify time remain.
	 */
	public void clearData()
	{
		for (int i=0; i<cells.length; i++)
		{
			byte[] cellData = cells[i].getData();
			for (int j=0; j<cellData.length; j++)
			{
				cellData[j] = 0;
			}
		}
	}
	
	public void readData(InputStream in) throws IOException
	{
		// Layout: one count byte, an int length read by DataHandler, then the cell bytes; a zero
		// length means no cell bytes follow.
		cellAmount = in.read();
		dataLen = DataHandler.readInt(in);
		//проверка
		if (dataLen==0) return;
		
		// A count of 0 means a full row: each cell reads its full width in column order.
		if (cellAmount==0)
		{
			for (int i=0; i<cells.length; i++)
		    {
				cells[i].readData(in);//lastmodify тоже сет 
		    }			
		}
		else//проверка допустимого диапазона
		{
			if (cellAmount > columns.length)
				throw new IOException ("Incorrect cell amount. Readed size more than existing.");

			// Otherwise count index bytes follow, then the data for each listed cell in that
			// order: a count of 2 with indexes 3, 0 reads cell 3, then cell 0.
			in.read(curFieldNums,0,cellAmount);					
			for(int i=0;i<cellAmount;i++)
		    {	
				int cellIndex = curFieldNums[i];
				// Index bytes are signed, so values above 127 arrive negative and are rejected
				// here along with indexes past the last column.
				if (cellIndex<0 || cellIndex>columns.length-1)
					throw new IOException ("Incorrect cell index. Readed size more than existing.");
				cells[cellIndex].readData(in);//lastmodify тоже сет 
		    }
		}
	}
	
}
