/*
 * Holds one table's metadata (input and output columns, flags) together with its current rows, and
 * merges incoming data rows into them. readMetaData must run first: it builds the columns and the
 * reusable curRow buffer. readData reads each row into curRow, finds the stored row with the same
 * key or makes a new one, copies the data across, clears the buffer and tells listeners through
 * addChangedRow. Order-book tables and clear-on-update tables follow their own clearing paths, and
 * ALL_TRADES rows are reported but never stored.
 */
package mice.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import mice.data.Row;
import mice.event.TableChangeEventListener;
import mice.event.TableChangeEventSource;

import util.DataHandler;

//Table+TableColumn+TableDataSource


public class Table implements TableChangeEventSource {

    private String name;
    private int idTable;
    private String description;
    private int tTableFlags;
    private Column[] inputFields = null;
    private Column[] outputFields = null;
    //data
    private Vector rows = new Vector();

    /**
     * Input buffer shaped on outputFields. It is reused for every row read and is null until
     * readMetaData.
     */
    private Row curRow;
    /**
     * Listeners are notified in the order they were added. addElement does not check for
     * duplicates, so a listener added twice is called twice.
     */
    private Vector<TableChangeEventListener> listeners = new Vector<TableChangeEventListener>();
    protected String description2;
    /**
     * Bit masks tested against tTableFlags; both can be set at once.
     */
    public final static int tfUpdateable = 1;
    public final static int tfClearOnUpdate = 2;
    protected int systemIndex;
    protected String[] lang_description;
    protected String[] lang_description2;

    /**
     * Column arrays and descriptions are shared, the row list is a shallow copy, and listeners are
     * not copied; throws if metadata was never read.
     */
    public Table clone(){
        Table t=new Table();
        t.name=name;
        t.idTable=idTable;
        t.description=description;
        t.description2=description2;
        t.lang_description=lang_description;
        t.lang_description2=lang_description2;
        t.systemIndex=systemIndex;
        t.tTableFlags=tTableFlags;
        t.inputFields=inputFields;
        t.outputFields=outputFields;
        t.rows =(Vector)rows.clone();
        t.curRow=curRow.cloneRow();
        return t;
    }

    public void addListener(TableChangeEventListener tChListener) {
        listeners.addElement(tChListener);
    }

    /**
     * removeElement removes only the first matching occurrence.
     */
    public void removeListener(TableChangeEventListener tChListener) {
        listeners.removeElement(tChListener);
    }

    public String getName() {
        return name;
    }

    public int getIdTable() {
        return idTable;
    }

    // tfUpdateable or tfClearOnUpdate
    public int getTableFlag() {
        return tTableFlags;
    }

    /**
     * set id
     * @param idTable
     */
    public void setIdTable(int idTable) {
        this.idTable = idTable;
    }

    /**
     * Searches output columns only, so a name found only among input columns gives null; the first
     * match wins.
     */
    public Column getColumn(String columnName) {
        Column column = null;
        for (int i = 0; i < outputFields.length; i++) {
            if (outputFields[i].getName().equals(columnName)) {
                column = outputFields[i];
                break;
            }
        }
        return column;
    }

    /**
     * all fields
     */
    public Column[] getOutputFields() {
        return outputFields;
    }

    /**
     * inner fields
     */
    public Column[] getInputFields() {
        return inputFields;
    }

    public String getDescription2() {
        return description2;
    }

    public void readMetaData(InputStream in) throws IOException {

        name = DataHandler.readStr(in);

        lang_description = DataHandler.readLanguageStr(in);
        description = lang_description[0].substring(3);

        lang_description2 = DataHandler.readLanguageStr(in);
        description2 = lang_description2[0].substring(3);

        systemIndex = DataHandler.readInt(in);
        tTableFlags = DataHandler.readInt(in);
        int inF = DataHandler.readInt(in);
        checkLength(inF);
        Vector<Column> inList = new Vector<Column>();
        for (int i = 0; i < inF; i++) {
            Column column = new Column();
            // Input columns are read with readInput, which reads an extra default value, and
            // output columns with readOutput; the stream layout must follow that order.
            column.readInput(in);
            inList.addElement(column);
        }
        inputFields = new Column[inList.size()];
        inList.copyInto(inputFields);

        int outF = DataHandler.readInt(in);
        checkLength(outF);
        Vector<Column> outList = new Vector<Column>();
        for (int i = 0; i < outF; i++) {
            Column column = new Column();
            column.readOutput(in);
            outList.addElement(column);
        }
        outputFields = new Column[outList.size()];
        outList.copyInto(outputFields);
        // Built after the output columns so the buffer's cells match them.
        curRow = new Row(outputFields);
    }

    private static void checkLength(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
    }

    /**
     * read data
     * @param in
     * @throws IOException
     */
    public void readData(InputStream in) throws IOException {
        // For order books, every stored row is first reported through cleanUpRow; the rows
        // themselves stay in the list.
        if (isOrderBook()) {
            for (int i = 0; i < rows.size(); i++) {
                Row r = (Row) rows.get(i);
                fireCleanUpEvent(r);
            }
        }
       
        int rowsAmount = DataHandler.readInt(in);
        System.err.println("Arrived data rows = "+rowsAmount);
        
        for (int i = 0; i < rowsAmount; i++) {
            curRow.readData(in);

            if (isOrderBook()) {
                // Order book with the clear flag and exactly two cells read: stored rows with the
                // same SECBOARD and SECCODE are removed, a fresh copy of the read row is fired
                // without being stored, and the method returns. Any later rows in the batch are
                // not read from the stream.
                if (isCleanOnUpdate() && curRow.getReadedCellNum() == 2) {
                    // just clear all the rows
                    clearOnOrderBook();

                    Row rowThatHaveSameKey = new Row(outputFields);
                    curRow.copyData(rowThatHaveSameKey);
                    // clean input load bufer
                    curRow.clearData();
                    // it's it! :)
                    fireEvent(rowThatHaveSameKey);
                    return;
                }
            } else if (rowsAmount == 1 && isCleanOnUpdate() && curRow.getReadedCellNum() == 0 && curRow.getReadedDataLength() == 0) {
                clearOnUpdate();
                Row rowThatHaveSameKey = new Row(outputFields);
                curRow.copyData(rowThatHaveSameKey);
                // clean input load bufer
                curRow.clearData();
                // it's it! :)
                fireEvent(rowThatHaveSameKey);
                return;
            }

            // Linear search; the first stored row with the same key receives the new data.
            Row rowThatHaveSameKey = null;
            Enumeration e = rows.elements();

            while (e.hasMoreElements()) {
                Row row = (Row) e.nextElement();
                if (curRow.haveSameKey(row)) {
                    rowThatHaveSameKey = row;
                    break;
                }
            }
            if (rowThatHaveSameKey == null) {
                rowThatHaveSameKey = new Row(outputFields);
                // ALL_TRADES rows are never kept, so each one arrives as a new Row that is only
                // passed to listeners.
                if (!isAllTrades()) {
                    rows.addElement(rowThatHaveSameKey);
                }
            }

            // The data is copied before the buffer is cleared; clearing first would lose the data
            // just read.
            curRow.copyData(rowThatHaveSameKey);
            // clean input load bufer
            curRow.clearData();
            // it's it! :)
            fireEvent(rowThatHaveSameKey);
        }
    }

    private void clearOnUpdate() {
        rows.removeAllElements();
    }

    private void clearOnOrderBook() {
        // Matches are collected first and removed afterwards, because removing from the Vector
        // while walking its Enumeration would shift elements and skip some.
        Vector<Row> todel = new Vector<Row>();
        Enumeration e = rows.elements();
        while (e.hasMoreElements()) {
            Row row = (Row) e.nextElement();

            if (row.getCellByColumnName("SECBOARD").equals(
                    curRow.getCellByColumnName("SECBOARD"))
                    && row.getCellByColumnName("SECCODE").equals(
                    curRow.getCellByColumnName("SECCODE"))) {
                todel.add(row);

            }
        }

//delete rows
        Enumeration<Row> e1 = todel.elements();

        while (e1.hasMoreElements()) {
            Row o = e1.nextElement();
            // Vector.remove(Object) removes the first element that equals o.
            rows.remove(o);
        }
    }

    /**
     * An exception from one listener is swallowed so the remaining listeners are still called. The
     * isEmpty test is only an early exit.
     */
    public void fireEvent(Row row) {
        if (listeners.isEmpty()) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            try {
                TableChangeEventListener tcListener = listeners.elementAt(i);
                tcListener.addChangedRow(row);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * clear by event
     * @param row
     */
    public void fireCleanUpEvent(Row row) {
        if (listeners.isEmpty()) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            try {
                TableChangeEventListener tcListener = listeners.elementAt(i);
                tcListener.cleanUpRow(row);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns the same flag bits as getTableFlag.
     */
    public int getParams() {
        return tTableFlags;
    }

    public String toString() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCleanOnUpdate() {
        return (tTableFlags & tfClearOnUpdate) == tfClearOnUpdate;
    }

    /**
     * is it orderbook? 
     */
    public boolean isOrderBook() {
        return name.equals("ORDERBOOK") || name.equals("EXT_ORDERBOOK");
    }

    /**
     * is it all trades?
     */
    public boolean isAllTrades() {
        return name.equals("ALL_TRADES");
    }

    /**
     * blank input parameters: spaces for char fields, zeros for the rest
     */
    public byte[] getFieldsNames() {
        // Before readMetaData there are no input columns, and an empty array is returned.
        if (inputFields == null) {
            return new byte[0];
        }
        StringBuffer stb = new StringBuffer();
        for (int i = 0; i < inputFields.length; i++) {
			
            // For example, input columns char size 3 then int size 2 give "   00". String.getBytes
            // uses the platform default charset, where spaces and zeros are one byte each in
            // ASCII-compatible charsets.
            if (inputFields[i].getType() == Column.ftChar) {
                for (int j = 0; j < inputFields[i].getSize(); j++)
                    stb.append(' ');
            } else {
                for (int j = 0; j < inputFields[i].getSize(); j++) {
                    stb.append('0');
                }
            }
        }
        return stb.toString().getBytes();
    }

    /**
     * blank input parameters filled with spaces only
     */
    public byte[] getFieldsNamesSpace() {
        if (inputFields == null) {
            return new byte[0];
        }
        StringBuffer stb = new StringBuffer();
        for (int i = 0; i < inputFields.length; i++) {
            // The same sizes as above, 3 and 2, give five spaces here, whatever the column types.
            for (int j = 0; j < inputFields[i].getSize(); j++) {
                stb.append(" ");
            }
        }
        return stb.toString().getBytes();
    }
}
