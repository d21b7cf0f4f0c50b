/*
 * Renders a two-row XML through XSL-FO stylesheets into PDF, then reads the PDF back as text with
 * PDFBox to check the rendered lines. The first test drives CommonUtils.displayPDF, which writes
 * ehp.pdf in the temp folder and prints stylesheet parse errors to System.err. The second serves a
 * jar from an EhpServer and copies its base folder with copyBaseDir. It then points the
 * XmlToPdfTransformer folder statics at that copy, calls init, and renders a stylesheet whose
 * include is resolved under XSLFO_DIR.
 */
package az.com.cybernet.avis.ebyn.bdp;

import static common.TestSupport.*;
import static org.junit.Assert.*;

import common.CommonUtils;
import ehp.EhpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

/** XML through an XSL-FO stylesheet to PDF, read back as text. */
public class ReportTest {
    /**
     * The first %s lands before the template, where top-level elements such as xsl:include must
     * go; the second %s becomes the body of the single A4 flow.
     */
    static final String FO = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
            + " xmlns:fo='http://www.w3.org/1999/XSL/Format'>%s<xsl:template match='/'><fo:root><fo:layout-master-set>"
            + "<fo:simple-page-master master-name='A4' page-height='29.7cm' page-width='21cm' margin='2cm'><fo:region-body/>"
            + "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='A4'>"
            + "<fo:flow flow-name='xsl-region-body'>%s</fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>";
    /**
     * Each row element yields one block such as "Row AA0001:118.00", built from the ser and sum
     * children of the XML below.
     */
    static final String ROWS = "<xsl:for-each select='//row'><fo:block>Row <xsl:value-of select='ser'/>:<xsl:value-of select='sum'/>"
            + "</fo:block></xsl:for-each>";
    static final String XML = "<vhf><row><ser>AA0001</ser><sum>118.00</sum></row><row><ser>AA0002</ser><sum>59.00</sum></row></vhf>";

    static ByteArrayInputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Extracts the text of every page in order; try-with-resources closes the document even when
     * extraction throws.
     */
    static String text(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    public void displayPdfWritesBothRowsAndPrintsABadStylesheet() throws Exception {
        // displayPDF always writes to this fixed path, so the old file is deleted first and the
        // read below can only see output from this call.
        File pdf = new File(System.getProperty("java.io.tmpdir"), "ehp.pdf");
        pdf.delete();
        CommonUtils.displayPDF(in(XML), in(String.format(FO, "", ROWS)));
        String text = text(pdf);
        assertTrue(text, text.contains("Row AA0001:118.00") && text.contains("Row AA0002:59.00"));

        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // Autoflush makes the printed error reach the buffer at once; the finally block restores
        // the real stream even if displayPDF throws.
        System.setErr(new PrintStream(err, true));
        try {
            CommonUtils.displayPDF(in(XML), in("not a stylesheet"));
        } finally {
            System.setErr(old);
        }
        // A non-XML stylesheet fails in the XML parser; the call returns normally, so the parser's
        // message is checked in the captured error text.
        assertTrue(err.toString().contains("Content is not allowed in prolog"));
    }

    @Test
    public void copiesTheBaseFolderFromTheServedJarAndRendersWithAnInclude() throws Exception {
        // the served jar holds a folder that copyBaseDir does not make itself, ahead of the fonts
        File jar = new File(tempDir(), "ehp.jar");
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar))) {
            jos.putNextEntry(new JarEntry("base/report/images/logo.gif"));
            // A single byte is enough, since only the file's presence after copying is checked.
            jos.write(new byte[] {1});
            jos.putNextEntry(new JarEntry("base/report/fonts/fontconfig.xml"));
            // The real font configuration from main resources goes into the jar, so the copied
            // fonts folder holds a working config for init below.
            jos.write(Files.readAllBytes(new File("src/main/resources/base/report/fonts/fontconfig.xml").toPath()));
        }
        // The server is stopped in finally, so port 8089 is released even when the copy fails.
        EhpServer server = new EhpServer(8089, tempDir(), jar);
        File dir = tempDir();
        try {
            XmlToPdfTransformer.copyBaseDir(dir.getPath());
        } finally {
            server.stop();
        }
        assertTrue(new File(dir, "base/report/fonts/fontconfig.xml").isFile());
        assertTrue(new File(dir, "base/report/images/logo.gif").isFile());

        // FONT_DIR and XSLFO_DIR are built from BASE_DIR, so BASE_DIR is set first, and init runs
        // only after all three point at the copy.
        XmlToPdfTransformer.BASE_DIR = dir.getPath() + "/base/";
        XmlToPdfTransformer.FONT_DIR = XmlToPdfTransformer.BASE_DIR + "report/fonts/";
        XmlToPdfTransformer.XSLFO_DIR = XmlToPdfTransformer.BASE_DIR + "report/xslfo/";
        XmlToPdfTransformer.init();
        // main.xsl sits in dir but rows.xsl sits under XSLFO_DIR, so an "Included" line in the PDF
        // shows the href was resolved against XSLFO_DIR and not against the main file's folder.
        write(new File(XmlToPdfTransformer.XSLFO_DIR, "vhf/rows.xsl"), "<xsl:stylesheet version='1.0'"
                + " xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:fo='http://www.w3.org/1999/XSL/Format'>"
                + "<xsl:template match='row'><fo:block>Included <xsl:value-of select='ser'/></fo:block></xsl:template></xsl:stylesheet>");
        File main = write(new File(dir, "main.xsl"), String.format(FO, "<xsl:include href='vhf/rows.xsl'/>",
                "<fo:block>Main report</fo:block><xsl:apply-templates select='//row'/>"));
        File pdf = new File(dir, "out.pdf");
        try (FileInputStream xsl = new FileInputStream(main); java.io.OutputStream os = new java.io.FileOutputStream(pdf)) {
            // The PDF is written straight into os; both streams close before the file is read
            // back.
            XmlToPdfTransformer.XmlToPdfTransformerNotPiped(xsl, in(XML), os);
        }
        String text = text(pdf);
        // "Main report" comes from the main template, and each "Included" line comes from the
        // included row template.
        assertTrue(text, text.contains("Main report") && text.contains("Included AA0001") && text.contains("Included AA0002"));
    }
}
