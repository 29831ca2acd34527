/*
 * Keeps the whole metadata set as one process-wide instance: enum types, tables and transactions,
 * read in that order from one stream. Types come first because the columns of tables and
 * transactions look up enum names in EnumType's registry while they are read. readMetaData also
 * sorts each table into one of two static lists, depending on whether it has the updateable flag.
 * getTable hands out a copy made by Table.clone, so each caller gets its own rows and current row
 * but shares the column arrays. delStructure only drops the instance; the static table lists keep
 * their contents until the next readMetaData.
 */
package mice.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import util.DataHandler;

public class Structure {

    private String name;
    private String description;
    private EnumType[] eTypes = null;
    private Table[] tables = null;
    private Transaction[] transactions = null;
    private static Structure structure = null;
    /**
     * Static, so they belong to the class rather than to the current instance, and readMetaData
     * replaces them each time it runs.
     */
    private static Vector refreshTables;
    private static Vector staticTables;

    protected String[] lang_description;
    protected String[] lang_description2;
    protected String description2;

    private Structure() {
    } // singleton, use getStructure()

    /**
     * Created lazily on first call. A new instance has null arrays until readMetaData runs, and
     * the lookups below then throw NullPointerException.
     */
    public static Structure getStructure() {
        if (structure == null) {
            structure = new Structure();
        }
        return structure;
    }

    public static void delStructure() {
        structure = null;
    }

    public static Vector getStaticTables() {
        return staticTables;
    }

    public static Vector getUpdateableTables() {
        return refreshTables;
    }

    public Transaction[] getTransactions() {
        return transactions;
    }

    /**
     * Returns the first transaction whose name matches exactly, or null if none does.
     */
    public Transaction getTransaction(String transName) {
        Transaction transaction = null;
        for (int i=0;i<transactions.length;i++){
            if(transactions[i].getName().equals(transName)) {
                transaction = transactions[i];
                break;
            }
        }
        return transaction;
    }

    public Table[] getTables() {
        return tables;
    }

    /**
     * Returns a clone of the first matching table, or null. Changes to the clone's rows do not
     * touch the stored table's row list.
     */
    public Table getTable(String tabName) {
        Table table = null;
        for (int i=0;i<tables.length;i++){
            if(tables[i].getName().equals(tabName)) {
                table = tables[i].clone();
                break;
            }
        }
        return table;
    }

    public EnumType[] getTypes() {
        return eTypes;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDescription2() {
        return description2;
    }

    public void readMetaData(InputStream in) throws IOException {
        // Fresh vectors are made here, so lists taken earlier from getStaticTables or
        // getUpdateableTables keep their old contents.
        refreshTables = new Vector();
        staticTables = new Vector();

        name = DataHandler.readStr(in);

        lang_description = DataHandler.readLanguageStr(in);
        description = lang_description[0].substring(3);

        lang_description2 = DataHandler.readLanguageStr(in);
        description2 = lang_description2[0].substring(3);

        // Each section is a count followed by that many entries. A negative count throws before
        // the loop, and zero gives an empty array.
        int typeLength = DataHandler.readInt(in);
        checkLength(typeLength);
        Vector typeList = new Vector();
        for (int i = 0; i < typeLength; i++) {
            EnumType eType = new EnumType();
            eType.readMetaData(in);
            typeList.addElement(eType);
        } //end for
        eTypes = new EnumType[typeList.size()];
        typeList.copyInto(eTypes);
        int tableLength = DataHandler.readInt(in);
        checkLength(tableLength);
        Vector tableList = new Vector();
        for (int i = 0; i < tableLength; i++) {
            Table table = new Table();
            table.readMetaData(in);
            tableList.addElement(table);
            // Each table is both stored in the array and filed by flag, so it appears in exactly
            // one of the two static lists.
            addTableToCollection(table);
        }
        tables = new Table[tableList.size()];
        tableList.copyInto(tables);
        int transLength = DataHandler.readInt(in);
        checkLength(transLength);
        Vector transList = new Vector();
        for (int i = 0; i < transLength; i++) {
            Transaction transaction = new Transaction();
            transaction.readMetaData(in);
            transList.addElement(transaction);
        }
        transactions = new Transaction[transList.size()];
        transList.copyInto(transactions);
    }

    private static void checkLength(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
    }

    private void addTableToCollection(Table table) {
        // For example, flags 3 (updateable plus clear-on-update) goes to refreshTables, while
        // flags 2 or 0 goes to staticTables.
        if ((table.getTableFlag() & Table.tfUpdateable) == Table.tfUpdateable) {
            refreshTables.addElement(table);
        } else {
            staticTables.addElement(table);
        }
    }
}//end class
