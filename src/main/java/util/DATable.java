/*
 * A JTable that sorts columns in three states (ascending, descending, unsorted), stripes alternate
 * rows, left-aligns, draws a light gray grid and can make its header taller. The constructor
 * installs a row sorter over the same model given to the superclass. Every cell, whatever its row
 * or column, is drawn by a renderer that getCellRenderer creates anew on each call and that picks
 * the background color.
 */
package util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class DATable extends JTable {


    public DATable(TableModel model) {

        super(model);

        // Overriding toggleSortOrder makes repeated header clicks go ascending, then descending,
        // then back to model order.
        setRowSorter(new TableRowSorter<TableModel>(model) {
            public void toggleSortOrder(int column) {

                // Toggling a column that is already sorted descending clears the sort
                // instead of going back to ascending.

                boolean sorted = false;

                // Columns out of range or not sortable, and any column other than a descending
                // primary key, are handed to the inherited toggle.
                if ((column >= 0) && (column < getModelWrapper().getColumnCount())) {
                    if (isSortable(column)) {
                        List keys = new ArrayList(getSortKeys());
                        if (!keys.isEmpty()) {
                            // Only the first key counts: with keys [column 2 DESCENDING], a click
                            // on column 2 clears the sort, while [column 2 ASCENDING] goes on to
                            // descending through the superclass.
                            SortKey sortKey = (SortKey) keys.get(0);
                            if ((sortKey.getColumn() == column) && (sortKey.getSortOrder() == SortOrder.DESCENDING)) {
                                // Null sort keys put the rows back in model order.
                                setSortKeys(null);
                                sorted = true;
                            }
                        }
                    }
                }
                if (!sorted) {
                    super.toggleSortOrder(column);
                }

            }
        });

    }

    /**
     * Left-justifying the names here seems best.
     */
    public int getHorizontalAlignment() {
        return SwingConstants.LEFT;
    }


    public TableCellRenderer getCellRenderer(int i, int j) {

        return new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object object, boolean isSelected, boolean hasFocus, int row, int column) {

                Component rendComp = super.getTableCellRendererComponent(table, object, isSelected, hasFocus, row, column);

                // selected rows keep the selection color; other rows get zebra stripes

                if (isSelected) {
                    // For selected rows, the background the default renderer set from the table's
                    // selection state is kept.
                    Component c = super.getTableCellRendererComponent(table, object, isSelected, hasFocus, row, column);
                    rendComp.setBackground(c.getBackground());
                } else {
                    // The row here is the view row, so stripes follow the sorted order: rows 1, 3
                    // and 5 are shaded and rows 0, 2 and 4 are white.
                    if (row % 2 == 1) {
                        rendComp.setBackground(DACommons.SHADED_CELL_COLOR);
                    } else {
                        rendComp.setBackground(Color.white);
                    }
                }
                return rendComp;
            }
        };
    }


    /**
     * @return the color of the grid between rows/columns
     */
    public Color getGridColor() {
        return Color.lightGray;
    }

    /**
     * Calls compound: a preferred height of 20 becomes 30, then 45; the int assignment truncates,
     * so 21 becomes 31.
     */
    public void increaseHeaderHeight() {
        JTableHeader header = getTableHeader();

        Dimension dimension = header.getPreferredSize();
        dimension.height *= 1.5;
        header.setPreferredSize(dimension);

    }

}
