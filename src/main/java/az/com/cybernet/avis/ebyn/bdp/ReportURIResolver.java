package az.com.cybernet.avis.ebyn.bdp;

import java.io.File;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Resolves what a report stylesheet includes or imports against XmlToPdfTransformer.XSLFO_DIR.
 */
public class ReportURIResolver implements URIResolver {

	public Source resolve(String href, String base) {
		File f = new File(href);
		if (!f.isAbsolute()) f = new File(XmlToPdfTransformer.XSLFO_DIR, href);
		return new StreamSource(f);
	}
}
