/*
 * Renders XML data to PDF through an XSLT stylesheet and the FOP driver, and unpacks report
 * resources from a remote jar into a local folder. A static initializer runs init, which loads the
 * font configuration into options, sets FOP's base and font directories and builds one
 * PDF-rendering Driver kept in a static field. XmlToPdfTransformerNotPiped points that shared
 * driver at the caller's output stream and feeds it the SAX events produced by the transformation.
 * copyBaseDir does not use the driver: it builds a base/report folder tree and copies matching jar
 * entries into it.
 */
package az.com.cybernet.avis.ebyn.bdp;

import common.AllConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.fop.apps.Driver;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Options;
import org.apache.fop.configuration.Configuration;

public final class XmlToPdfTransformer {
	
	public static String BASE_DIR = "c:/ebyn/";
	/**
	 * FONT_DIR and XSLFO_DIR are built from BASE_DIR once, when the class loads, so assigning
	 * BASE_DIR later does not move them.
	 */
	public static String FONT_DIR = BASE_DIR +"report/fonts/";
	public static String XSLFO_DIR = BASE_DIR +"report/xslfo/";
	public static String IMAGE_DIR = "";
	public static URIResolver uriResolver = new ReportURIResolver();
	public static Driver driver = null;
	public static Options options = null;
	
	static{
		try {
			init();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Can be called again to rebuild options and driver. A failure in the Configuration calls is
	 * printed on its own, so the driver is still built. A FOPException from Options or the driver
	 * is printed and stops the rest, so the fields keep whatever values they had before.
	 */
	public static void init() throws FileNotFoundException{
		try{
			System.out.println("..0..");
			InputStream is = new FileInputStream(FONT_DIR + "fontconfig.xml");
			System.out.println("..1..");
			options = new Options(is);
			System.out.println("..2..");
			
			try 
			{
				System.out.println("FONT_DIR = " + FONT_DIR);
				Configuration.put("baseDir", BASE_DIR);
				Configuration.put("fontBaseDir", FONT_DIR);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}

			driver = new Driver();
			System.out.println("..3..");
			driver.setLogger(new ConsoleLogger());
			driver.setRenderer(Driver.RENDER_PDF);

		}catch(FOPException ex){
			ex.printStackTrace();
		}
	}
	
	
    /**
     * Copies until read reports end of stream. Neither stream is closed here; the caller owns
     * both.
     */
    private static void copy(InputStream is, OutputStream os)  throws Exception{
    	byte[] buffer = new byte[8092];
    	int nRet = 0;

    	while((nRet = is.read(buffer))>0){
            os.write(buffer,0,nRet);
    	}
    	
     }   
    
    /**
     * mkdir creates only the last folder and its result is ignored, so callers must create the
     * parents first, as copyBaseDir does one level at a time.
     */
    private static void makeDirectory(String dirName){
    	File f = new File(dirName);
    	
    	if(!f.exists()){
    	   f.mkdir();
    	}
    	
    }
    
    /**
     * The folder tree under folderPath/base is made first. The jar is then found by appending
     * /ehp/ehp.jar to the base_url property of AllConstants.propsUserConfig. Any failure, from a
     * bad URL to a failed copy, is printed and swallowed here.
     */
    public static boolean copyBaseDir(String folderPath){
    	boolean res = false;
    	
    	try{
    	
	    	String baseDir = "";
	    	String reportDir = "";
	    	String fontsDir = "";
	    	
	    	System.out.println();
	    	
	    	baseDir = folderPath + File.separator + "base"; 
	    	makeDirectory(baseDir);		
	
			reportDir = baseDir + File.separator + "report";
			makeDirectory(reportDir);
		   	
			makeDirectory(reportDir + File.separator + "xslfo");		
			makeDirectory(reportDir + File.separator + "xslfo" + File.separator + "ebyn");		
			makeDirectory(reportDir + File.separator + "xslfo" + File.separator + "vhf");
		   
			fontsDir = reportDir + File.separator + "fonts";
			makeDirectory(fontsDir);

		  	URL url = new URL("jar:"+ AllConstants.propsUserConfig.getProperty("base_url") +"/ehp/ehp.jar!/");
		  	System.out.println("jar url = " + url);
		  	// The trailing "!/" in the jar URL names the whole archive, so getJarFile gives access
		  	// to all of its entries for the loop below.
		  	JarURLConnection conn = (JarURLConnection)url.openConnection();
			
		  	JarFile jf = conn.getJarFile();
		    Enumeration en = jf.entries();
		    JarEntry jEntry;
		    
		    InputStream is = null;
		     
		    OutputStream os = null;
		    String name;
		    while(en.hasMoreElements()) {
		        jEntry = (JarEntry)en.nextElement();
		        name = jEntry.getName();
		        // The match uses contains, so "base/" may occur anywhere in the entry name; folder
		        // entries are skipped, and each file's folders are made before it is written. Each
		        // entry keeps its jar path under folderPath.
		        if(name.contains("base/") && !jEntry.isDirectory()){
		        	System.out.println("name = " + name);
		        	// mkdirs also creates missing folders of deeper entries, which makeDirectory
		        	// would not create.
		        	new File(folderPath + "/" + name).getParentFile().mkdirs();
			        is = jf.getInputStream(jEntry);
			        os = new FileOutputStream(folderPath + "/" + name);
			        try {
			        	copy(is,os);
			        	os.flush();
			        } finally {
			        	os.close();
			        	is.close();
			        }
		        }
		    }
	    	
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return res;
    }
          
    /**
     * Synchronized because every call rebinds the single static driver to its own output stream.
     * fis is the stylesheet, xmlIS is the data, and fos receives the PDF. Only a TransformerException,
     * which also carries the errors of reading and writing, is wrapped; everything else propagates
     * unchanged.
     */
    public static synchronized void XmlToPdfTransformerNotPiped(InputStream fis ,InputStream xmlIS , OutputStream fos)  throws Exception { 
        try{
        	
        	System.out.println("..1..");
            driver.setOutputStream(fos);
            // The transformer's output goes as SAX events straight into the driver's content
            // handler, so the XSL-FO is never written out as text.
            Result res = new SAXResult(driver.getContentHandler());
            Source src = new StreamSource(xmlIS);
            Source xsltSrc = new StreamSource(fis);
           
            // A new factory and transformer are built on every call. The shared uriResolver
            // decides how references made from inside the stylesheet are loaded.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            transformerFactory.setURIResolver(uriResolver);
            Transformer transformer = transformerFactory.newTransformer(xsltSrc);
            System.out.println(fis);
            transformer.transform(src, res);

        }catch(TransformerException e){
            e.printStackTrace();
            throw new Exception(e);
        }

    }    
    
}
