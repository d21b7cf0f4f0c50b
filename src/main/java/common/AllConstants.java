package common;

import java.awt.Font;
import java.io.File;
import java.util.Properties;

import javax.swing.ImageIcon;

import org.w3c.dom.Document;

import props.evhf.VhfProps;

/**
 * Settings, fonts and icons shared by the panels and utilities.
 */
public class AllConstants {

    /** vhf.properties: server addresses and exchange folders; the same object as CommonUtils.propsVHF. */
    public static Properties propsVhfConfig = CommonUtils.propsVHF;
    /** user.properties: proxy, tax number, base_url, aktlar and the database addresses. */
    public static Properties propsUserConfig = CommonUtils.getProperties(VhfProps.class, "user.properties");
    public static String baseDir = new File("").getAbsolutePath() + File.separator;

    public static final Font FONT_TAHOMA_PLAIN_12 = new Font("Tahoma", Font.PLAIN, 12);
    public static final ImageIcon ICON_OK_GIF = new ImageIcon(AllConstants.class.getResource("icons/ok.gif"));
    public static final ImageIcon ICON_CANCEL_GIF = new ImageIcon(AllConstants.class.getResource("icons/cancel.gif"));
    public static final ImageIcon ICON_DOWNLOAD_GIF = new ImageIcon(AllConstants.class.getResource("icons/download.gif"));
    public static final ImageIcon ICON_UPLOAD_GIF = new ImageIcon(AllConstants.class.getResource("icons/upload.gif"));

    public static Document createDocumentFromXML(String xml) {
        return CommonUtils.createDocumentFromXML(xml);
    }

    /** "0" keeps downloaded packages as delivered; any other value unpacks them. */
    public static String getExtractZip() {
        return propsVhfConfig.getProperty("extract_zip", "0");
    }

    /** "0" when the aktlar table is not used in the offset queries. */
    public static String aktlarSet() {
        return propsUserConfig.getProperty("aktlar", "0");
    }
}
