/*
 * Turns an HTML file into a PDF placed next to it. convert tidies the HTML into a DOM, points
 * relative image sources at the dispatcher's HTML folder, and copies the rules of each class into
 * that element's style attribute. It does this through the shared change list, which
 * deReferenceStyle fills and makeChanges uses. The DOM then goes through an XSLT stylesheet to
 * XSL-FO, which is written to a temporary .fo file, and FOP renders that file as PDF.
 * convertFO2PDF uses the static fopFactory that convert sets, so convert must run first.
 */
package dalmeza.iesad;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FormattingResults;
import org.apache.fop.apps.PageSequenceResults;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;
import org.xml.sax.SAXException;

public class PDFEngine {
	private static Logger log = LogManager.getLogger(PDFEngine.class);

	/**
	 * The nodes of the document being converted; convert clears it before collecting.
	 */
	public static ArrayList<Node> change = new ArrayList<Node>();

	/**
	 * Rebuilt from the FOP config file on each convert call and read later by convertFO2PDF.
	 */
	private static FopFactory fopFactory;

	/**
	 * Returns true only when xml2FO produces an FO document, which also means the PDF was
	 * rendered. Missing files and SAX or IO failures are logged and give false.
	 */
	public static boolean convert(String htmlFileName) {
		FileInputStream input = null;
		try {
			log.info("Create FOP factory.");
			fopFactory = FopFactory.newInstance(new File("lib/fop/fop/conf/fop.xconf"));
			input = new FileInputStream(htmlFileName);

			// Read HTML file and create DOM document and corresponding node
			// structure
			log.info("Tidy HTML.");
			Tidy tidy = new Tidy();
			tidy.setDropProprietaryAttributes(true);
			tidy.setMakeBare(true);
			tidy.setMakeClean(true);
			
			// The null output stream means Tidy only builds the DOM and writes no cleaned text.
			Document xmlDoc = tidy.parseDOM(input, null);
			input.close();

			// fix images paths
			log.info("Fixing image paths.");
			NodeList iTags = xmlDoc.getElementsByTagName("img");
			for (int j=0; j<iTags.getLength(); j++) {
				try {
					String src = iTags.item(j).getAttributes().getNamedItem("src").getNodeValue();
					// Escapes the pipe character as %7C before the path is reused.
					if( src.indexOf("|") >= 0) src = Strings.replace(src, "|", "%7C");
					// Sources that start with a slash or backslash, contain a scheme such as
					// "http:/", or are data URIs stay as they are. Any other source is prefixed,
					// so "logo.png" becomes the HTML folder path plus "/logo.png".
					if (! (src.startsWith("/") || src.startsWith("\\") || src.contains(":/") || src.startsWith("data:"))) {
						src = Utility.fixPath(IESADispatch.htmlFolder.getPath()) + "/"
								+ src;
					}
					iTags.item(j).getAttributes().getNamedItem("src").setNodeValue(src);
				} catch (Exception e) {
					log.error("Exception setting image paths", e);
				}
			}
			
			// make a string of all the styles
			log.info("Collect Styles.");
			StringBuilder styleMaster = new StringBuilder();
			NodeList sTags = xmlDoc.getElementsByTagName("style");
			for (int i=0; i<sTags.getLength(); i++) {
				// Takes only the first child node's text from each style element; an empty one has none.
				Node styleBody = sTags.item(i).getFirstChild();
				if (styleBody != null) styleMaster.append(styleBody.getNodeValue());
			}
			
			// Lookups later build keys as '.' plus the class value, so only selectors of that form
			// can match.
			HashMap<String, String> styles = CSSParser.getStyles(styleMaster.toString());

			log.info("Dereference Styles.");
			NodeList allTags = xmlDoc.getChildNodes();
			// The list is static and shared across calls, so nodes from an earlier conversion must
			// be dropped first.
			change.clear();
			deReferenceStyle(allTags, styles);

			// Attributes are changed only after the whole tree has been walked, so the walk never
			// sees a partly rewritten tree.
			makeChanges(styles);
			
			// convert DOM to PDF

			return xml2FO(htmlFileName, xmlDoc, new FileInputStream(
					new File("conf/xhtml2fo.xsl"))) != null;
		} catch (FileNotFoundException e) {
			log.error("File not found: " + htmlFileName, e);
		} catch (SAXException e1) {
			log.error("SAX Exception: " + htmlFileName, e1);
		} catch (IOException e1) {
			log.error("IO Exception: " + htmlFileName, e1);
		}
		return false;
	}

	/**
	 * Walks depth first and adds children before their parent. The whole class value is looked up
	 * at once, so class="a b" looks for ".a b" and not for each class. The contains check keeps
	 * each node in the list only once.
	 */
	public static void deReferenceStyle(NodeList nodes, HashMap<String, String> styles) {
		for (int i=0; i<nodes.getLength(); i++) {
			Node cn = nodes.item(i);
			if (cn.getNodeType() == Node.ELEMENT_NODE) {
				if (cn.hasChildNodes()) {
					deReferenceStyle(cn.getChildNodes(), styles);
				}
				NamedNodeMap na = cn.getAttributes();
				Node an = na.getNamedItem("class");
				if (an != null) {
					String className = '.' + an.getNodeValue();
					if (styles.containsKey(className)) {
						if (!change.contains(cn)) {
							change.add(cn);
						}
					}
				}
				
			}
		}
	}
	
	/**
	 * The class rule is put in front of any inline style. For example, rule "color:red;" and style
	 * "margin:0" give "color:red;margin:0", so the inline declarations still come later and take
	 * precedence. The class attribute is removed even when no rule text is found.
	 */
	public static void makeChanges(HashMap<String, String> styles) {
		for (int i=0; i<change.size(); i++) {
			Node cn = change.get(i);
				NamedNodeMap na = cn.getAttributes();
				Node styleNode = na.getNamedItem("style");
				Node an = na.getNamedItem("class");
				if (an != null) {
					String className = '.' + an.getNodeValue();
					String stl = styles.get(className);
					stl = Strings.strip_whitespace(stl);
					if (stl != null) {
						if (styleNode == null) {
							((Element) cn).setAttribute("style", stl);
						} else {
							((Element) cn).setAttribute("style", stl + styleNode.getNodeValue());
						}	
					}
					((Element) cn).removeAttribute("class");
				}
		}
	}
	
	
	/**
	 * Writes the PDF to fileName + ".pdf", so "page.html" yields "page.html.pdf". Returns the FO
	 * document, or null when the transform, IO or PDF rendering fails.
	 */
	private static Document xml2FO(String fileName, Document xml, InputStream styleSheet) {
		log.info("XML->FO.");
		
		DOMSource xmlDomSource = new DOMSource(xml);
		DOMResult domResult = new DOMResult(); // node to receive result
		
		Transformer transformer = getTransformer(styleSheet);
		if (transformer == null) {
			log.error("Error creating transformer for " + styleSheet);
		}

		try {
			transformer.transform(xmlDomSource, domResult);
			Properties xmlProps = OutputPropertiesFactory
					.getDefaultMethodProperties("xml");
			xmlProps.setProperty("indent", "yes");
			xmlProps.setProperty("standalone", "no");

			Serializer serializer = SerializerFactory.getSerializer(xmlProps);
			// The temp file prefix is the text after the last backslash. For example,
			// "c:\\dir\\page.html" gives "page.html".
			File tempFo = File.createTempFile(
					fileName.substring(fileName.lastIndexOf("\\") + 1), ".fo");
			FileOutputStream fot = new FileOutputStream(tempFo);
			serializer.setOutputStream(fot);
			serializer.asDOMSerializer().serialize(domResult.getNode());
			fot.close();

			File fofile = new File(tempFo.getAbsolutePath());
			File pdffile = new File(fileName + ".pdf");
			try {
				log.info("FO->PDF.");
				convertFO2PDF(fofile, pdffile);
				log.info("PDF " + pdffile + " created.");
			} catch (FOPException e) {
				log.info("Exception creating PDF " + pdffile + ".", e);
				return null;
			} finally {
				// The temporary FO file is deleted whether or not rendering succeeded.
				fofile = null;
				System.gc();
				tempFo.delete();
			}

		} catch (TransformerException e) {
			log.error("Exception Transforming XHTML to FO " + fileName + ".", e);
			return null;
		} catch (IOException e) {
			log.error("IOException Transforming XHTML " + fileName + ".", e);
			return null;
		}
		return (Document) domResult.getNode();
	}

	/**
	 * The parser must be namespace aware, because XSLT instructions are recognised by their
	 * namespace. Any failure is logged and gives null.
	 */
	private static Transformer getTransformer(InputStream styleSheet) {
		try {
			TransformerFactory tFactory = TransformerFactory.newInstance();
			DocumentBuilderFactory dFactory = DocumentBuilderFactory
					.newInstance();
			dFactory.setNamespaceAware(true);
			DocumentBuilder dBuilder = dFactory.newDocumentBuilder();
			Document xslDoc = dBuilder.parse(styleSheet);
			DOMSource xslDomSource = new DOMSource(xslDoc);

			return tFactory.newTransformer(xslDomSource);
		} catch (Exception e) {
			log.error("Exception creating transformer for stylesheet.", e);
			return null;
		}
	}

	/**
	 * Streams the FO file into FOP's SAX handler and logs page counts. Conversion errors are
	 * logged and thrown as FOPException, and the output stream is always closed.
	 */
	public static void convertFO2PDF(File fo, File pdf) throws IOException,
			FOPException {
		OutputStream out = null;
		try {
			FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
			out = new FileOutputStream(pdf);
			out = new BufferedOutputStream(out);
			Fop fop = fopFactory.newFop("application/pdf", foUserAgent,
					out);
			TransformerFactory factory = TransformerFactory.newInstance();
			// An identity transform streams the FO file as SAX events into FOP's handler, and that
			// handler renders the PDF as the events arrive.
			Transformer transformer = factory.newTransformer(); // identity
			Source src = new StreamSource(fo);
			Result res = new SAXResult(fop.getDefaultHandler());
			transformer.transform(src, res);
			FormattingResults foResults = fop.getResults();

			List<PageSequenceResults> pageSequences = foResults
					.getPageSequences();
			Iterator<PageSequenceResults> it = pageSequences.iterator();
			while (it.hasNext()) {
				PageSequenceResults pageSequenceResults = it.next();
				// Uses "<no id>" when a page sequence has an empty ID.
				log.info("PageSequence "
						+ (String.valueOf(pageSequenceResults.getID()).length() > 0 ? pageSequenceResults
								.getID() : "<no id>") + " generated "
						+ pageSequenceResults.getPageCount() + " pages.");
			}
			log.info("Generated " + foResults.getPageCount() + " pages in total.");

		} catch (Exception e) {
			log.error("Error converting .FO to .PDF.", e);
			throw new FOPException(e);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Sets the HTML folder, which relative image sources are resolved against, before converting
	 * one file.
	 */
	public static void main(String[] args) {
		IESADispatch.htmlFolder = new File("c:\\iesdb\\iesnet\\whse03\\");
		convert("c:/iesdb/iesnet/whse03/barcode-urls.html");
	}

}
