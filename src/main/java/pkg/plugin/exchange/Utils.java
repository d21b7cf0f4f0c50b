/*
 * Downloads a zip from a URL and extracts its files into a local folder, skipping directories and
 * META-INF entries. unzipFiles returns the count of files that did not exist before, or "Xəta:"
 * plus the message on an error. targetFile keeps every written path inside the folder.
 */
package pkg.plugin.exchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
	public static String unzipFiles(String zipURL, String toLocation) {
		String res = "";
		try (ZipInputStream in = new ZipInputStream(new URL(zipURL).openStream())) {
			ZipEntry entry;
			int k = 0;
			while ((entry = in.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				} else if (entry.getName().toUpperCase().startsWith("META-INF")) {
					continue;
				} else {
					File ff = targetFile(toLocation, entry.getName());
					if (!ff.exists())
						k++;
					if (entry.getName().toLowerCase().endsWith(".zip")) {
						unzipFiles(zipURL.substring(0, zipURL.lastIndexOf("/")) + "/" + entry.getName(), toLocation);
					}
				}
			    System.out.println("'" + entry.getName() + "' faylı yükləndi...");
				try (OutputStream os = new FileOutputStream(targetFile(toLocation, entry.getName()))) {
					byte[] tempBuffer = new byte[16384];
					int bytesRead;
					while ((bytesRead = in.read(tempBuffer)) != -1) {
						os.write(tempBuffer, 0, bytesRead);
					}
					os.flush();
				}
			}			
			res = String.valueOf(k);
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			return "Xəta:" + ex.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			return "Xəta:" + e.getMessage();
		}
		return res;
	}

	private static File targetFile(String toLocation, String name) throws IOException {
		// toLocation should end with a separator: "/tmp/out/" gives base "/tmp/out", while
		// "/tmp/out" gives base "/tmp" and writes "/tmp/outname". Names like "../x" throw.
		File base = new File(toLocation + "_").getAbsoluteFile().getParentFile().getCanonicalFile();
		File target = new File(toLocation + name).getCanonicalFile();
		String basePath = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		if (!target.getPath().startsWith(basePath))
			throw new IOException("Fayl adı qovluqdan kənara çıxır: " + name);
		return target;
	}
}
