/*
 * Builds a PDF report from a layout XML and a data XML, plus an optional logo, and opens it in an
 * installed PDF viewer. view and print first check that a viewer exists, then call generateFile.
 * generateFile parses both inputs into Component trees, writes an A4 document and returns the
 * file, which is shared through a FileProvider URI. Detail sections match the layout's data
 * entries to named data sets, filter the rows and lay out one record per row, starting a new page
 * with fresh headers and footers after a threshold. mReport, mData, mPrintInfo and mDocument are
 * set at the start of generateFile and read by every later step, so loadFormDataAndPrintSchema
 * must run before any page content is built.
 */
package com.selretro.workforce.print;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selretro.workforce.Base64;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.form.Component;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrintParser {

    /**
     * Root of the layout tree; header, footer and detail sections are looked up only among its
     * direct children.
     */
    private Component mReport  = null;
    /**
     * Root of the data tree; its dataset children are matched by name against layout data entries,
     * and its company and jobref attributes become global variables.
     */
    Component mData  = null;
    /**
     * When true, both XML inputs come from bundled resources and the byte arrays passed in are
     * ignored.
     */
    private boolean mDevMode = false;
    /**
     * The PDF being written; it is created afresh by each generateFile call and closed there
     * before the file is returned.
     */
    Document mDocument;

    /**
     * Report name, orientation, counters, global variables and logo, rebuilt from mReport for each
     * generated file.
     */
    private PrintInfo mPrintInfo;
    private Context mContext;

    public PrintParser(Context context) {
        mContext = context;
    }

    public void setDevelpomentMode(boolean mode){
        mDevMode = mode;
    }

    /**
     * The viewer check comes before generateFile, so nothing is written when no PDF viewer is
     * installed; any failure while building or launching is rethrown unchecked.
     */
    public void view(byte[] data, byte[] printXml, byte[] logo) {

        try {
            // Test for availability
            String mimeType = "application/pdf";
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            newIntent.setType(mimeType);
            if (isIntentAvailable(newIntent)) {
                File file = generateFile(data,printXml, logo);
                // The authority must match a FileProvider declared in the app manifest that
                // exposes this directory, otherwise getUriForFile throws IllegalArgumentException.
                Uri uri= FileProvider.getUriForFile(mContext, "com.selretro.workforce.provider", file);
                // Without this grant the receiving app could not read the content URI.
                newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                newIntent.setDataAndType(uri, mimeType);
                mContext.startActivity(newIntent);
            } else {
                CustomToast.makeTextKeepCase(mContext,"Not application available to service mime type", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }
    /**
     * Uses the same ACTION_VIEW launch as view; no print-specific intent is sent, so printing is
     * left to whichever app opens the PDF.
     */
    public void print(byte[] data, byte[] printXml, byte[] logo) {
        try {
            // Test for availability
            String mimeType = "application/pdf";
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            newIntent.setType(mimeType);
            if (isIntentAvailable(newIntent)) {
                File file = generateFile(data, printXml, logo);
                Uri uri= FileProvider.getUriForFile(mContext, "com.selretro.workforce.provider", file);
                newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                newIntent.setDataAndType(uri, mimeType);
                mContext.startActivity(newIntent);
            } else {
                CustomToast.makeTextKeepCase(mContext,"Not application available to service mime type", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The order matters: inputs are parsed and mPrintInfo is built first because the file name,
     * orientation and every section read it. The document must be opened before headers are added,
     * and it is closed so the writer flushes the file.
     */
    private File generateFile(byte[] data, byte[] printXml, byte[] logo) throws IOException, DocumentException {
        loadFormDataAndPrintSchema(data, printXml, logo);
        // Output goes to causeway/forms under external storage; mkdirs creates both levels when
        // they are missing.
        File dir = new File(String.format("%s%s%s%s%s", Environment.getExternalStorageDirectory(), File.separator,"causeway", File.separator, "forms"));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name combines the report name and the |DateTime| global, so two runs with equal
        // values write to the same file.
        File outFile = new File(dir, String.format("%s-%s.pdf", mPrintInfo.name, mPrintInfo.getGlobalVariable("|DateTime|")));
        // Only the exact value "landscape" rotates the page; any other value gives portrait A4.
        Rectangle rect = mPrintInfo.orientation.equals("landscape") ? PageSize.A4.rotate() :PageSize.A4;
        // 10-point margins on every side.
        mDocument = new Document(rect, 10, 10, 10, 10);

        PdfWriter.getInstance(mDocument, new FileOutputStream(outFile));
        mDocument.open();
        // Headers for the first page, then all detail sections (which may throw further pages),
        // then the footers of the last page.
        startPage();
        loadDetail();
        endPage();
        mDocument.close();
        return outFile;
    }

    private void loadFormDataAndPrintSchema(byte[] data, byte[] printXml, byte[] logo) throws IOException {
        if (mDevMode) {
             // Resource paths are relative to this class's package, resolved by loadFile.
             mReport = parse(loadFile(String.format("print.xml")));
             mData  = parse(loadFile(String.format("data.xml")));
        } else {
            mReport = parse(printXml);
            mData = parse(data);
        }

        mPrintInfo = new PrintInfo(mReport);
        // The keys keep the pipe delimiters, matching the |DateTime| style used elsewhere for
        // global variables.
        mPrintInfo.globalVariables.put("|Company|", (String) mData.getAttribute("company"));
        mPrintInfo.globalVariables.put("|JobRef|", (String) mData.getAttribute("jobref"));
        // A missing logo becomes an empty array, so image building reads a non-null array.
        if (logo == null) logo = new byte[]{};
        mPrintInfo.logo = logo;
    }

    /**
     * True when at least one installed activity resolves the intent. The debug flag is added to
     * the caller's intent itself, so it is still set when that intent is started.
     */
    protected boolean isIntentAvailable(Intent intent) {
        final PackageManager packageManager = mContext.getPackageManager();
        intent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        0);
        return list.size() > 0;
    }

    private void loadHeaders()throws DocumentException, IOException{
        // Runs on every startPage, so each page repeats every header section in document order.
        for (Component n = mReport.getChild(); n != null; n = n.getNext()) {
            if (n.getType().equals("header")) Header.parse(this, n);
        }
    }

    private void loadFooters()throws DocumentException, IOException{
        for (Component n = mReport.getChild(); n != null; n = n.getNext()) {
            if (n.getType().equals("footer")) Footer.parse(this, n);
        }
    }

    private void startPage()throws DocumentException, IOException {
        loadHeaders();
    }

    private void endPage() throws DocumentException, IOException {
        // Footers are written before the page counter advances, so they are added while the page
        // being closed is still current.
        loadFooters();
        mPrintInfo.incrementPage();
    }

    /**
     * For a titles node, its first child is built as a table with no parent and no row data, so
     * title text is not evaluated against records. The loop then continues along that child's
     * siblings. The last table built is stored, and titles stays null when none is found.
     */
    private void loadTitles(DataSet dataSet, Component titles) throws BadElementException, IOException {
        Component titlesTable = titles.getChild();
        PdfPTable pdfTable = null;
        while (titlesTable != null) {
            if (titlesTable.getType().equals("titles")) {
                    // Only deal with tables
                    titlesTable = titlesTable.getChild();
                    if (titlesTable.getType().equals("table")) {
                        pdfTable = buildTable(null, titlesTable, null);
                    }
            }
            titlesTable = titlesTable.getNext();
        }
        dataSet.titles = pdfTable;
    }

    /**
     * Each data entry under dataNames is filled from the data tree and filtered. Only entries left
     * with rows add their name, rows and column lists, but every entry sets the default column
     * list, so the last entry processed decides it.
     */
    private void loadAndFilterData(DataSet dataSet, Component parent) {
        Component dataNames = parent.getChild();
        while (dataNames != null) {
            if (dataNames.getType().equals("dataNames")) {
                // Filter via data names because data elements are all over the place
                Component dataSets = dataNames.getChild();

                while (dataSets != null) {
                    if (dataSets.getType().equals("data")) {
                        FilterDataSet filterDataSet = new FilterDataSet(dataSets);
                        filterDataSet(filterDataSet);

                        // Debugging
                        Iterator<List<ColumnDef>> rows = filterDataSet.theRows.iterator();
                        while (rows.hasNext()) {
                            Iterator<ColumnDef> cols = rows.next().iterator();
                            while (cols.hasNext()) {
                                ColumnDef c = cols.next();
                                System.out.println(c.text);
                            }
                        }

                        // Are there any rows of data
                        if (filterDataSet.rows.size() > 0) {
                            dataSet.dataNameList.add(filterDataSet.name);
                            dataSet.addList(filterDataSet.rows);
                            dataSet.addColumnList(filterDataSet.theRows);
                            dataSet.setDefaultList(filterDataSet.colList);
                        } else {
                            dataSet.setDefaultList(filterDataSet.colList);
                        }
                    }
                    dataSets = dataSets.getNext();
                }
            }
            dataNames = dataNames.getNext();
        }
    }

    /**
     * Scans the data root's dataset children; each one whose name equals the requested dataset
     * overwrites rows and is filtered again, so with duplicate names the last one wins.
     */
    private void filterDataSet(FilterDataSet filterDataSet) {
        Component allData  = mData.getChild();
        while (allData != null) {
            if (allData.getType().equals("dataset")) {
                if (allData.getAttribute("name").equals(filterDataSet.dataset)) {
                       // Read the whole data set as hopefully smaller than printSchema
                       filterDataSet.rows = getRows(columnNamesFromData(allData),allData);
                       filterDataSet.filter(mPrintInfo);
                }
            }
            allData = allData.getNext();
        }
    }

    /**
     * Positions count only column children: for column, other, column the result is {0: first
     * name, 1: second name}.
     */
    HashMap<Integer, String > columnNamesFromData(Component dataSet) {
        // Build columns for look up and filter later
        Component columns = dataSet.getChild();
        int i = 0;
        HashMap<Integer, String > columnarr = new HashMap<>();
        while (columns != null) {
            if (columns.getType().equals("column")) {
                String attr = (String) columns.getAttribute("name");
                columnarr.put(i++, attr);
            }
            columns = columns.getNext();
        }
        return columnarr;
    }

    /**
     * Each data cell's value is stored under the column name at the same position. For columns
     * {0:"id",1:"qty"} and data values "7","3", the row is {"id":"7","qty":"3"}. Rows keep
     * document order and are not filtered here.
     */
    List<Map<String, String>> getRows(HashMap<Integer, String > columns, Component doc) {
        // Read rows of data - the data may be large, rather than filter at this point, filter before detailed cell processing
        List<Map<String, String>>  rowList = new ArrayList<>();
        Component rows = doc.getChild();
        while (rows != null) {
            if (rows.getType().equals("row")) {
                Map<String, String> row = new HashMap<>();
                Component cell = rows.getChild();
                int i = 0;
                while (cell != null) {
                    if (cell.getType().equals("data")) {
                        String attr = (String) cell.getAttribute("value");
                        row.put(columns.get(i++), attr);
                    }
                    cell = cell.getNext();
                }
                rowList.add(row);
            }
            rows = rows.getNext();
        }
        return rowList;
    }

    private void loadDetail() throws DocumentException, IOException {
        for (Component n = mReport.getChild(); n != null; n = n.getNext()) {
            if (n.getType().equals("detail")) {
                // The record count restarts for each detail section, so record numbers are counted
                // per section.
                mPrintInfo.resetRecordCount();
                loadDetail(n);
            }
        }
    }

    /**
     * Each dataset child becomes a DataSet with its titles and filtered rows; all of them are laid
     * out together only after the loop, by addDetails.
     */
    private void loadDetail(Component detail) throws DocumentException, IOException {
        Component dataSets = detail.getChild();
        MultiDataSet multiDataSet = new MultiDataSet();
        while (dataSets != null) {
            if (dataSets.getType().equals("dataset")) {
                DataSet dataSet = new DataSet(dataSets);
                // Load column headings

                loadTitles(dataSet, dataSets);
                loadAndFilterData(dataSet, dataSets);
                multiDataSet.add(dataSet);
            }
            dataSets = dataSets.getNext();
        }
        addDetails(multiDataSet);
    }

    private void addDetails(MultiDataSet multiDataSet) throws DocumentException, IOException {

        // Define dataset/s and lists
        multiDataSet.buildTables();
        // The first DataSet drives paging, with one column list per record, so a detail section
        // needs at least one dataset child.
        DataSet singleDataSet = multiDataSet.multi.get(0);
        int pageRow = 0;
        for (List<ColumnDef> cols : singleDataSet.colList ) {

            // Update status - record details
            mPrintInfo.incrementRecord();

            pageRow++;
            // Example with a threshold of 20: records 1 to 20 fill the page. Record 21 flushes the
            // tables, adds footers, starts a new page, adds headers and rebuilds empty tables
            // before its own cells are added.
            if (pageRow > multiDataSet.pageThrowAt()) {
                multiDataSet.addTitleAndData(mDocument);
                endPage();
                mDocument.newPage();
                startPage();
                multiDataSet.buildTables();
                // Reset to one after the throw because this record is about to be placed on the
                // new page and counts toward it.
                pageRow = 1;
            }
            // When the table is split, column positions start at offset. Positions below
            // numColumns1 go into the first table and the rest go to the second DataSet. With
            // offset 0 and numColumns1 4, columns 0 to 3 go left and 4 onward go right.
            int theColumn = singleDataSet.offset;
            for (ColumnDef column : cols) {
                if (! singleDataSet.splitTable) {
                    singleDataSet.addCell(buildCell(column));
                }  else {
                    if (theColumn < singleDataSet.numColumns1) {
                        singleDataSet.addCell(buildCell(column));
                    } else {
                        multiDataSet.multi.get(1).addCell(buildCell(column));
                    }
                }
                theColumn++;
            }

        }
        // A full page has been throw, don't waste space in a new page
        if (pageRow < multiDataSet.pageThrowAt()) multiDataSet.completePage(pageRow);

        // Out footers etc.
        multiDataSet.addTitleAndData(mDocument);
    }

    /**
     * Each property child is handled by its type, so one layout cell may add several PDF cells or
     * a nested table; pdfTable must already have been created by a widths node.
     */
    private void addCell(PdfPTable pdfTable, Component cell, SingleDataSet singleDataSet)throws BadElementException, IOException {

        Component cellProperties = cell.getChild();
        while (cellProperties != null) {
            if (cellProperties.getType().equals("paragraph")) pdfTable.addCell(buildTextCell(cellProperties, singleDataSet));
            if (cellProperties.getType().equals("image")) pdfTable.addCell(buildImageCell(cellProperties, singleDataSet));
            if (cellProperties.getType().equals("table")){
                // Embedded table
                buildTable(pdfTable, cellProperties, singleDataSet);
            }
            cellProperties = cellProperties.getNext();
        }
    }

    /**
     * Defaults: spaceAfter 0, no border, colSpan 1, width 100 percent. A widths child must come
     * before any cell child, because it creates the table that the cells are added to.
     */
    PdfPTable buildTable(PdfPTable parentTable, Component parentCell, SingleDataSet sendingDataSet) throws BadElementException, IOException {
        PdfPTable pdfTable = null;

        String spacingText = (String) parentCell.getAttribute("spaceAfter");
        float spaceAfter = (spacingText != null) ?  Float.valueOf(spacingText).floatValue(): 0.0f;
        String borderText = (String) parentCell.getAttribute("border");
        boolean border = (borderText != null) ? Boolean.valueOf(borderText).booleanValue() : false;
        String colSpanText = (String) parentCell.getAttribute("colSpan");
        int colSpan = (colSpanText != null) ? Integer.valueOf(colSpanText).intValue() : 1;
        String width = (String) parentCell.getAttribute("tableWidth");
        int tableWidth = (width != null) ? Integer.valueOf(width).intValue() : 100;


        Component cellProperties = parentCell.getChild();
        while (cellProperties != null) {
            if (cellProperties.getType().equals("widths")) {
                // Determine widths for columns
                float[] widths = tableWidths(cellProperties);
                // Create new sub-table
                pdfTable = new PdfPTable(widths);
                pdfTable.setWidthPercentage(tableWidth);
                if (! border) pdfTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                pdfTable.setSpacingAfter(spaceAfter);
            } else if (cellProperties.getType().equals("cell")) {
                addCell(pdfTable, cellProperties, sendingDataSet);
            }
            cellProperties = cellProperties.getNext();
        }
        // A nested table is wrapped in a single cell spanning colSpan columns of the parent; the
        // table is returned either way, so callers without a parent, such as loadTitles, can place
        // it themselves.
        if (parentTable != null) {
            PdfPCell p = new PdfPCell(pdfTable);
            if (! border) p.setBorder(Rectangle.NO_BORDER);
            p.setColspan(colSpan);
            parentTable.addCell(p);
        }
        return pdfTable;
    }

    /**
     * Widths are relative and their count sets the column count: values 1, 2, 1 give three
     * columns, with the middle one twice as wide.
     */
    private float [] tableWidths(Component cellProperties) {
        float[] widths;
        List<Float> widthsList = new ArrayList<>();

        Component cellWith = cellProperties.getChild();
        while (cellWith != null) {
            if (cellWith.getType().equals("width")) {
                String w= (String) cellWith.getAttribute("value");
                widthsList.add(Float.valueOf(w).floatValue() );
            }
            cellWith = cellWith.getNext();
        }
        widths = new float[widthsList.size()];
        for (int k = 0; k < widthsList.size(); k++) {
            widths[k] = widthsList.get(k);
        }
        return widths;
    }

    private byte [] loadFile(String file) throws IOException {

        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            // Resolved relative to this class's package on the classpath and copied in 2048-byte
            // chunks.
            inputStream = getClass().getResourceAsStream(file);
            outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int numberOfBytesRead;
            while ((numberOfBytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, numberOfBytesRead);
            }
            return outputStream.toByteArray();
        } finally {
            if (inputStream != null) { inputStream.close();}
            if (outputStream != null) { outputStream.close();}
        }
    }

    /**
     * Every parser or other failure is rethrown as IOException with the message prefixed.
     * InputStreamReader decodes the bytes with the platform default charset.
     */
    private Component parse(byte [] data) throws IOException {
        ByteArrayInputStream byteArrayInputStream = null;
        Component rootTree = null;

            try {
                byteArrayInputStream = new ByteArrayInputStream(data);
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                InputStreamReader theXML = new InputStreamReader(byteArrayInputStream);
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(theXML);
                rootTree = parse(parser);
            } catch(XmlPullParserException e) {
                e.printStackTrace();
                throw new IOException("Problem parsing XML:" + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                throw  new IOException("Problem parsing XML:" + e.getMessage());
            } finally {
                if (byteArrayInputStream != null) {
                    try {
                        byteArrayInputStream.close();
                    } catch (IOException e) {
                        // Whatever
                    }
                }
            }
            return rootTree;
    }

    /**
     * Builds a tree linked through first-child and next-sibling references. The stack holds the
     * open elements, so its size follows the nesting depth. A start tag deeper than the stack
     * becomes a child of the top element and is pushed; otherwise it is chained after the top's
     * last sibling. Trace for <a><b/><c/></a>: a is pushed (size 1); b at depth 2 is added to a
     * and pushed; its end tag pops it; c is then added to a the same way.
     */
    private Component parse(XmlPullParser parser) throws IOException, XmlPullParserException {

        Stack<Component > stack = new Stack<>();
        Component root = null;

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {
                Component child = new Component(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    child.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                if (stack.size() == 0){
                    stack.push(child);
                } else {
                    Component parent = stack.peek();
                    if (parser.getDepth() > stack.size()) {
                        parent.add(child);
                        stack.push(child);
                    } else {
                       Component last = parent;
                       while (last.getNext() != null) last = last.getNext();
                       last.setNext(child);
                    }
                }
                // The first start tag seen becomes the returned root.
                if (root == null) root = child;
            } else if(eventType == XmlPullParser.TEXT) {
                // Text events, including whitespace between tags, go to the innermost open
                // element.
                if (stack.size() > 0) {
                    Component n = stack.peek();
                    if (parser.getText() != null)
                        n.setText(parser.getText());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // On an end tag, getDepth is the closing element's depth, so the matching pop
                // keeps the stack size equal to the current depth.
                if (parser.getDepth() <= stack.size()) stack.pop();
            }
            eventType = parser.next();
        }
        return root;
    }

    /**
     * Image columns with text of four characters or fewer get an empty byte array. Text starting
     * with "\nbin" has those four characters removed and the rest Base64-decoded. Other text is
     * used as raw bytes.
     */
    private PdfPCell buildCell(ColumnDef column) throws BadElementException, MalformedURLException, IOException {

        if (column.isImage) {

            // Base64.decode here ...
            byte [] imgData = new byte[0];
            if (column.text.length() > 4) {
                if (column.text.startsWith("\nbin")){
                    imgData = Base64.decode(column.text.substring(4));
                }else {
                    imgData = column.text.getBytes();
                }
            }
            return buildImageCell(column.border, column.colSpan, column.hAlign, column.vAlign, column.scale, imgData);
        } else {
            return buildTextCell(column.text, column.fontSize, column.fontStyle, column.border, column.colSpan, column.hAlign, column.vAlign);
        }
    }

    /**
     * Defaults: border on, colSpan 1, left, middle, size "10", style "normal". Text is evaluated
     * only when evaluate is "true" and row data is present, so cells built without a dataset show
     * their raw text.
     */
    private PdfPCell buildTextCell(Component cellProperties, SingleDataSet singleDataSet) {

        String text= (String) cellProperties.getAttribute("text");
        String evaluate = (String) cellProperties.getAttribute("evaluate");
        boolean isEvaluate = (evaluate != null) ? Boolean.valueOf(evaluate).booleanValue() : false;
        if (isEvaluate && singleDataSet!= null) {
            Evaluator evaluator = new Evaluator(singleDataSet.data, mPrintInfo);
            text = evaluator.evaluate(text);
        }
        String borderText= (String) cellProperties.getAttribute("border");
        boolean border = (borderText != null) ? Boolean.valueOf(borderText).booleanValue() : true;
        String colSpanText= (String) cellProperties.getAttribute("colSpan");
        int colSpan = (colSpanText != null) ? Integer.valueOf(colSpanText).intValue() : 1;
        String al = (String) cellProperties.getAttribute("hAlign");
        if (al == null ) al = "left";
        String val = (String) cellProperties.getAttribute("vAlign");
        if (val == null ) val = "middle";
        String fontSizeText= (String) cellProperties.getAttribute("fontSize");
        if (fontSizeText == null) fontSizeText = "10";
        String fontStyleText= (String) cellProperties.getAttribute("fontStyle");
        if (fontStyleText == null) fontStyleText = "normal";
        return buildTextCell(text, fontSizeText, fontStyleText, border, colSpan, al, val);
    }

    /**
     * Unrecognised alignment values fall back to left and middle.
     */
    private PdfPCell buildTextCell(String text, String fontSizeText, String fontStyleText, boolean border, int colSpan, String al, String val) {

        Paragraph p = new Paragraph(text, FontSelector.getFont(fontSizeText, fontStyleText));
        PdfPCell pdfCell = new PdfPCell(p);
        if (! border) pdfCell.setBorder(Rectangle.NO_BORDER);
        pdfCell.setColspan(colSpan);

        // Horizontal alignment
        if (al.equals("right")) {
            pdfCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        } else if (al.equals("center")) {
            pdfCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        } else {
            pdfCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        }

        // Vertical alignment
        if (val.equals("top")) {
            pdfCell.setVerticalAlignment(Element.ALIGN_TOP);
        } else if (val.equals("bottom")) {
            pdfCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
        } else {
            pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        }

        return pdfCell;
    }

    /**
     * The image source is the data attribute. "^|Logo|^" selects the logo bytes. Other values are
     * evaluated against the row and then decoded like buildCell. Without row data or a data
     * attribute, the bytes stay empty. Any exception produces a bordered "Problem" text cell, so
     * one bad image does not stop the document.
     */
    private PdfPCell buildImageCell(Component cellProperties, SingleDataSet singleDataSet) throws BadElementException, IOException {
        try {
            byte[] imgData = new byte[0];
            String imgPath = (String) cellProperties.getAttribute("data");
            if (singleDataSet != null && imgPath != null) {
                if (imgPath.equals("^|Logo|^")) {
                    imgData = mPrintInfo.logo;
                } else {
                    Evaluator evaluator = new Evaluator(singleDataSet.data, mPrintInfo);
                    imgPath = evaluator.evaluate(imgPath);

                    if (imgPath.length() > 4) {
                        if (imgPath.startsWith("\nbin")) {
                            imgData = Base64.decode(imgPath.substring(4));
                        } else {
                            imgData = imgPath.getBytes();
                        }
                    }
                }
            }

            String borderText = (String) cellProperties.getAttribute("border");
            boolean border = (borderText != null) ? Boolean.valueOf(borderText).booleanValue() : true;
            String colSpanText = (String) cellProperties.getAttribute("colSpan");
            int colSpan = (colSpanText != null) ? Integer.valueOf(colSpanText).intValue() : 1;
            String hAlign = (String) cellProperties.getAttribute("hAlign");
            // Images default to centred, while text cells default to left.
            if (hAlign == null) hAlign = "center";
            String vAlign = (String) cellProperties.getAttribute("vAlign");
            if (vAlign == null) vAlign = "middle";
            String scaleTxt = (String) cellProperties.getAttribute("scale");
            // Scale must be a whole-number percentage: "50" halves the image. It defaults to 100.
            float scale = (scaleTxt != null) ? Integer.parseInt(scaleTxt) : 100.0f;
            return buildImageCell(border, colSpan, hAlign, vAlign, scale, imgData);
        } catch (Exception e) {
            CustomToast.makeTextKeepCase(mContext, "Problem displaying image./nHas it been imported?",Toast.LENGTH_SHORT);
            return buildTextCell("Problem","10","normal", true, 1, "left", "middle");
        }
    }

    private PdfPCell buildImageCell(boolean border, int colSpan, String hAlign, String vAlign, float scale, byte [] imgData) throws IOException, BadElementException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(imgData);
        byte[] byt = b.toByteArray();
        // iText detects the image format from the bytes themselves.
        Image img = Image.getInstance(byt);
        img.setAlignment(Image.ALIGN_CENTER);

        img.scalePercent(scale);
        PdfPCell pdfCell = new PdfPCell(img);
        if (! border) pdfCell.setBorder(Rectangle.NO_BORDER);
        pdfCell.setColspan(colSpan);

        // Horizontal alignment
        if (hAlign.equals("right")) {
            pdfCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        } else if (hAlign.equals("center")) {
            pdfCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        } else {
            pdfCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        }

        // Vertical alignment
        if (vAlign.equals("top")) {
            pdfCell.setVerticalAlignment(Element.ALIGN_TOP);
        } else if (vAlign.equals("bottom")) {
            pdfCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
        } else {
            pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        }
        // 2-point padding on each side keeps the image off the cell border.
        pdfCell.setPaddingLeft(2.0f);
        pdfCell.setPaddingTop(2.0f);
        pdfCell.setPaddingBottom(2.0f);
        pdfCell.setPaddingRight(2.0f);
        return pdfCell;
    }
}
