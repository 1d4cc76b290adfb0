package com.calvodex.servicedesk.util;

import java.util.ArrayList;
import java.util.logging.Logger;

import jxl.Cell;
import jxl.Sheet;

/**
 * Reads an imported spreadsheet sheet: its first row holds the headers, the rows below the data.
 */
public class XLSParser {

    private static Logger logger = Logger.getLogger(XLSParser.class.getName());

    /** The texts of the first row, up to the last non-empty header. */
    public ArrayList<String> getHeaders(Sheet sheet) {
        ArrayList<String> headers = new ArrayList<String>();
        if (sheet.getRows() == 0) {
            return headers;
        }
        Cell[] cells = sheet.getRow(0);
        int last = cells.length - 1;
        while (last >= 0 && cells[last].getContents().trim().isEmpty()) {
            last--;
        }
        for (int i = 0; i <= last; i++) {
            headers.add(cells[i].getContents().trim());
        }
        return headers;
    }

    /** The number of rows, header row included, up to the last row with any content. */
    public int getCurrentSheetRowCount(Sheet sheet) {
        int rows = sheet.getRows();
        while (rows > 0 && isEmpty(sheet.getRow(rows - 1))) {
            rows--;
        }
        return rows;
    }

    private boolean isEmpty(Cell[] cells) {
        for (Cell cell : cells) {
            if (!cell.getContents().trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The texts of the row, one per header column (empty text for a missing cell). */
    public ArrayList getRowFromSheet(Sheet sheet, int rowIndex) {
        ArrayList values = new ArrayList();
        int columns = getHeaders(sheet).size();
        Cell[] cells = rowIndex < sheet.getRows() ? sheet.getRow(rowIndex) : new Cell[0];
        for (int i = 0; i < Math.max(columns, cells.length); i++) {
            values.add(i < cells.length ? cells[i].getContents().trim() : "");
        }
        return values;
    }
}
