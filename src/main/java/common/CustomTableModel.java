/*
 * Swing table model that keeps rows as a Vector of Vectors, with column names in a parallel array.
 * Data comes in through the constructor, through setData, or through executeQuery, which runs SQL
 * and copies the whole result set into memory. A column labelled "ch" becomes an editable Boolean
 * column, the only editable one, and a column labelled "xml_data" is read from its binary stream
 * as UTF-8 text. The insert, delete and clear methods fire matching table events, and commit and
 * rollback act on a connection the caller passes in.
 */
package common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class CustomTableModel extends AbstractTableModel {

    /**
     * Set only by executeQuery to the position of the "ch" column; while it is -1, no cell is
     * editable.
     */
    int checkColumnIndex = -1;
    Statement statement;
    ResultSet resultSet;
    String[] columnNames = new String[0];
    Vector rows = new Vector();
    ResultSetMetaData metaData;

    public CustomTableModel() {
    }

    public CustomTableModel(String[] columnNames, Vector rows) {
        this.columnNames = columnNames;
        this.rows = rows;
    }

    public String getColumnName(int column) {
        if (columnNames[column] != null) {
            return columnNames[column];
        } else {
            return "";
        }
    } 

    public int getRowCount() {
        return (rows == null) ? 0 : rows.size();
    }

    public Object getValueAt(int aRow, int aColumn) {
        Vector row = (Vector) rows.elementAt(aRow);
        return row.elementAt(aColumn);
    }

    public boolean isCellEditable(int row, int col) {
        if (col == checkColumnIndex)
            return true;
        return false;
    }

    public void setValueAt(Object value, int aRow, int aColumn) {
        Vector row = (Vector) rows.elementAt(aRow);
        row.setElementAt(value, aColumn);
    }

    public Class getColumnClass(int column) {
        // The class is read from the value in row 0, so the model needs at least one row with a
        // non-null value there; a "ch" column reports Boolean, which JTable draws as a checkbox.
        return getValueAt(0, column).getClass();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getColumnIndex(String colName) {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equals(colName)) {
                return i;
            }
        }
        return -1;
    }

    public Vector getRows() {
        return rows;
    }

    public Vector getCell(int colIndex) {
        Vector res = new Vector();

        // Collects each row's value at colIndex and skips empty strings, which is how executeQuery
        // stores SQL NULL; an index outside the columns adds nothing.
        for (int i = 0; i < rows.size(); i++) {
            for (int j = 0; j < getColumnCount(); j++) {
                if (j == colIndex) {
                    Object val = getValueAt(i, j);
                    if (!val.equals("")) {
                        res.add(val);
                    }
                    break;
                }
            }
        }
        return res;
    }

    public Object[] getCellDistinct(int colIndex) {
        Vector v = getCell(colIndex);
        List list = v.subList(0, v.size());
        Collections.sort(list);
        // A HashSet removes duplicates, so the array comes out in HashSet order; the sort above
        // needs values that are mutually comparable.
        Set set = new HashSet();
        set.addAll(list);
        return set.toArray();
    }

    /**
     * Returns the first row whose cell in col equals val, or -1 if none does.
     */
    public int getRowByValue(int col, Object val) {
        for (int r = 0; r < getRowCount(); r++) {
            if (getValueAt(r, col).equals(val)) {
                return r;
            }
        }
        return -1;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public Vector getColumnNamesVector() {

        Vector v = new Vector();

        for (int i = 0; i < columnNames.length; i++) {
            v.addElement(columnNames[i]);
        }
        return v;
    }

    public void executeQuery(String query, Connection connection) {
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(query);
            metaData = resultSet.getMetaData();
            int numberOfColumns = metaData.getColumnCount();
            columnNames = new String[numberOfColumns];
            for (int column = 0; column < numberOfColumns; column++) {
                // JDBC columns are 1-based, and labels follow SQL aliases, so a query can name its
                // "ch" and "xml_data" columns with aliases.
                columnNames[column] = metaData.getColumnLabel(column + 1);
            }

            // -1 when the query has no "ch" column.
            checkColumnIndex = getColumnIndex("ch");

            rows = new Vector();
            while (resultSet.next()) {
                Vector newRow = new Vector();
                for (int i = 1; i <= getColumnCount(); i++) {
                    if (columnNames[i - 1].equals("ch")) {
                        // The database value of "ch" is ignored, so every loaded row starts
                        // unchecked.
                        newRow.addElement(new Boolean(false));
                    } else if (columnNames[i - 1].equals("xml_data")) {

                        InputStream binaryStream = resultSet.getBinaryStream(columnNames[i - 1]);

                        ByteArrayOutputStream output = new ByteArrayOutputStream();

                        // Copies the stream one byte at a time until read returns -1.
                        int temp = binaryStream.read();

                        while (temp >= 0) {
                            output.write(temp);
                            temp = binaryStream.read();
                        }

                        output.close();
                        newRow.addElement(new String(output.toByteArray(), "UTF-8"));
                    } else {
                        Object val = resultSet.getObject(i);
                        // SQL NULL, and any value whose text is "null", becomes an empty string.
                        if (String.valueOf(val).equals("null")) {
                            newRow.addElement("");
                        } else {
                            newRow.addElement(val);
                        }
                    }
                } //for
                rows.addElement(newRow);
            } //while
            // Statement and result set are closed once all rows are copied, so the model holds no
            // open cursor.
            close();
        }

        catch (Exception ex) {
            // On failure the error is printed, the resources are closed and any rows already
            // copied stay in the model.
            System.err.println(ex);
            if (statement != null) {
                close();
            }
        }
        // Fires even after a failure, so views rebuild their columns from whatever columnNames now
        // holds.
        fireTableStructureChanged();
    }

    public Vector getDataVector() {
        return rows;
    }

    /**
     * Replaces both references without firing an event, and checkColumnIndex keeps its old value.
     */
    public void setData(Vector V, String ColumnNames[]) {
        rows = V;
        columnNames = ColumnNames;
    }

    /**
     * Inserts count rows of empty strings at index, which must be in 0..size; any other index is
     * ignored. For example, index 2 and count 3 create rows 2, 3 and 4, and one INSERT event names
     * them all.
     */
    public void insertRow(int index, int count) {
        int colCount = getColumnCount();
        if (index >= 0 && index <= rows.size()) {
            rows.ensureCapacity(rows.size() + count);
            for (int i = 0, j = 0; j < count; j++) {
                Vector newRow = null;
                if (colCount != -1) {
                    newRow = new Vector(colCount);
                    for (i = 0; i < colCount; i++) {
                        newRow.add("");
                    }
                } else {
                    newRow = new Vector();
                }
                rows.add(index + j, newRow);
            }
            fireTableChanged(new TableModelEvent(this, index, index + count - 1,
                    TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
        }
    }

    public void insertRow(int i) {
        insertRow(i, 1);
    }

    public void clear() {
        // Fires nothing when the model is already empty.
        if (!rows.isEmpty()) {
            rows.clear();
            fireTableDataChanged();
        }
    }

    public void deleteRow(int i) {
        if ((i >= 0) && (i < rows.size())) {
            rows.remove(i);
            fireTableChanged(new TableModelEvent(this, -1, -1,
                    TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
        }
    }

    public void addRow() {
        insertRow(getRowCount(), 1);
    }

    public void addRow(int count) {
        insertRow(getRowCount(), count);
    }

    public void close() {
        try {
            if (resultSet != null)
                resultSet.close();
            // statement is closed without a null check, so close() needs an earlier executeQuery
            // to have created one.
            statement.close();
        } catch (SQLException se) {
            se.printStackTrace();
        }
    }

    public void rollback(Connection connection) {
        try {
            if(connection != null){
              connection.rollback();
            }

        } catch (SQLException e) {
            System.out.println(e);
        }
    }

    public void commit(Connection connection) {
        try {
            if(connection != null){
                connection.commit();
            }

        } catch (SQLException e) {


           System.out.println(e);
           // A failed commit is rethrown unchecked, while rollback only prints its errors.
           throw new RuntimeException(e);
        }
    }

    /**
     * The Connection parameter makes this an overload, not the finalize() the garbage collector
     * calls, so it runs only when called directly and ignores the connection.
     */
    protected void finalize(Connection connection) {
        close();
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
