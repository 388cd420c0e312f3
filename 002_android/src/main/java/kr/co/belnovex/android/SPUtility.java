/*
 * Keeps app settings in the default SharedPreferences and mirrors per-app registration data (IDX,
 * TOKEN, device model, OS codename, release string) in one XML file on external storage. A single
 * lazily created instance owns the preferences handle. setNode reads the file with readFile, then
 * either writes a fresh document with XmlSerializer or edits the parsed DOM and saves it with
 * updateFile. The XML nests a root element, then an element named by the package name, then APP
 * elements told apart by a key attribute, each holding IDX, TOKEN, MODEL, OS and SDK children;
 * checkAppkey and getFileValue walk that same nesting to read it back.
 */
package kr.co.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class SPUtility {

	/**
	 * The first caller's Context builds the instance; later calls ignore their argument and return
	 * the same object.
	 */
	protected static SPUtility getInstance(Context c) {
		if (singleton == null) {
			singleton = new SPUtility(c);
		}
		return singleton;
	}

	private SharedPreferences preference;

	private static SPUtility singleton = null;

	private SPUtility(Context context) {
		// The default shared preferences are one store per app, so reads and writes here see the
		// same values whichever Context built the instance.
		preference = PreferenceManager.getDefaultSharedPreferences(context);
	}

	protected final void saveApplicationPreference(String key, Object value) {
		// A null or blank key, or a null value, is dropped silently: nothing is written and no
		// error is raised.
		if (key == null || key.trim().equals(""))
			return;
		if (value == null)
			return;
		// The runtime type picks the typed setter; anything that is not an Integer, Boolean or
		// Long is cast to String, so passing a Double, for example, throws ClassCastException.
		// Each branch commits synchronously before returning.
		if (value instanceof Integer) {
			preference.edit().putInt(key, (Integer) value).commit();
		} else if (value instanceof Boolean) {
			preference.edit().putBoolean(key, (Boolean) value).commit();
		} else if (value instanceof Long) {
			preference.edit().putLong(key, (Long) value).commit();
		} else {

			preference.edit().putString(key, (String) value).commit();
		}
	}

	protected final String getApplicationPreference(String key) {
		// An absent key returns an empty string rather than null.
		return preference.getString(key, "");
	}

	/**
	 * The overloads differ only in the default's type, which selects the typed getter; reading a
	 * key stored under another type makes SharedPreferences throw ClassCastException.
	 */
	protected final long getApplicationPreference(String key, long defValue) {
		return preference.getLong(key, defValue);
	}

	protected final boolean getApplicationPreference(String key,
			boolean defValue) {
		return preference.getBoolean(key, defValue);
	}

	protected final int getApplicationPreference(String key, int defValue) {
		return preference.getInt(key, defValue);
	}

	protected final boolean applicationPreferenceContains(String key) {
		return preference.contains(key);
	}

	protected String getPackageName(Context context) { // 패키지명
		String strPackage = context.getPackageName();
		// Returns the literal text "null" instead of null, so callers always get a string they can
		// use as a tag name.
		if (strPackage == null)
			return "null";
		return strPackage;
	}

	protected String getDeviceModel() {// 모델명

		return Build.MODEL;
	}

	protected String getSdkVer() { // OS 버전
		return getVersionName(Build.VERSION.SDK_INT);
	}

	protected String getVerRelease() { // SDK 버전
		return Build.VERSION.RELEASE;
	}

	/**
	 * Maps an API level to the codename stored in the OS element; for example, 21 gives
	 * "LOLLIPOP", and any level not listed, such as 24, gives "unknown".
	 */
	private String getVersionName(int sdk_int) {
		String strOS = "";
		switch (sdk_int) {
		case 23:
			strOS = "M";
			break;
		case 22:
			strOS = "LOLLIPOP_MR1";
			break;
		case 21:
			strOS = "LOLLIPOP";
			break;
		case 19:
			strOS = "KITKAT";
			break;
		case 18:
			strOS = "JELLY_BEAN_MR2";
			break;
		case 17:
			strOS = "JELLY_BEAN_MR1";
			break;
		case 16:
			strOS = "JELLY_BEAN";
			break;
		case 15:
			strOS = "ICE_CREAM_SANDWICH_MR1";
			break;
		case 14:
			strOS = "ICE_CREAM_SANDWICH";
			break;
		default:
			strOS = "unknown";
			break;
		}
		return strOS;
	}

	// xml handling

	// File Construct.
	private final static String strDicName = "/.BelnoVex/";
	/**
	 * Resolved once when the class loads: the external storage root plus the hidden directory
	 * name, with the file path then appending the fixed file name.
	 */
	private final static String strDicPath = Environment
			.getExternalStorageDirectory().getAbsolutePath() + strDicName;
	private final static String strFileName = "belnoVex.xml";
	private final static String strFilePath = strDicPath + strFileName;
	/**
	 * Set by createDirectory or lazily by getXmlFile; both point it at the same fixed path.
	 */
	private File xmlFile;

	protected void createDirectory(Context mContext) { // 디렉토리 생성

		File mDir = new File(strDicPath);
		if (!mDir.exists()) { // 디렉토리 존재하는지 체크
			// mkdir creates only the last path segment and its result is not checked, so a failure
			// only shows up when the file is later written.
			mDir.mkdir();
		}
		xmlFile = new File(strFilePath);
	}

	protected File getXmlFile() { // 현재 경로의 파일 가져오기
		if (xmlFile == null)
			xmlFile = new File(strFilePath);
		return xmlFile;
	}

	/**
	 * Creates or updates the APP entry for this package and app key. Three outcomes: with no
	 * usable document the whole file is rewritten holding only this entry; with no element for the
	 * package one is appended under the root; otherwise an APP is added if the key is new, or the
	 * matching APP's children are overwritten.
	 */
	protected void setNode(Context context, String app_key, String idx,
			String token) { // xml Node 생성/업데이트
		try {
			String strPK = getPackageName(context); // 패키지명
			String strIDX = idx; // IDX
			String strTOKEN = token; // TOKEN
			String strAPPKEY = app_key; // APPKEY
			String strMODEL = getDeviceModel(); // 모델명
			String strOS = getSdkVer(); // OS 버전
			String strVerRelease = getVerRelease(); // SDK 버전

			File file = getXmlFile(); // 전체파일
			Document document = readFile(); // 불러오기
			// readFile returns null for a missing, empty or unparsable file, so all three cases
			// take this branch and any entries an unparsable file held are lost.
			if (file.isFile() == false || document == null) { // 파일이 없거나 읽을 수 없는 경우에 Stream으로 삽입

				// Has no effect if the file exists; the stream opened below truncates and rewrites
				// it either way.
				file.createNewFile();

				String dataWrite; // 쓰기
				
				// Serializer 생성
				XmlSerializer mSerializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				mSerializer.setOutput(writer);
				// 문서 처리 시작
				mSerializer.startDocument(null, true);
				// 자동 줄 바꿈 및 정렬이 되는 옵션 설정
				mSerializer.setFeature(
						"http://xmlpull.org/v1/doc/features.html#indent-output",
						true);
				// 최상위 Belnovex 태그 생성
				mSerializer.startTag(null, "belnovex");
				// 패키지명 태그 생성
				mSerializer.startTag(null, strPK);
				// APP 속성 부분 생성
				mSerializer.startTag(null, "APP");
				mSerializer.attribute("", "key", strAPPKEY);
				// 자식 태그를 생성.
				mSerializer.startTag(null, "IDX"); // IDX
				mSerializer.text(strIDX);
				mSerializer.endTag(null, "IDX");
				mSerializer.startTag(null, "TOKEN"); // TOKEN
				mSerializer.text(strTOKEN);
				mSerializer.endTag(null, "TOKEN");
				mSerializer.startTag(null, "MODEL"); // MODEL
				mSerializer.text(strMODEL);
				mSerializer.endTag(null, "MODEL");
				mSerializer.startTag(null, "OS"); // OS
				mSerializer.text(strOS);
				mSerializer.endTag(null, "OS");
				mSerializer.startTag(null, "SDK"); // ANDROID SDK
				mSerializer.text(strVerRelease);
				mSerializer.endTag(null, "SDK");
				// 태그를 닫는다.
				mSerializer.endTag(null, "APP"); // APP tag end
				mSerializer.endTag(null, strPK); // package name tag end
				mSerializer.endTag(null, "belnovex");
				// 문서 처리 끝
				mSerializer.endDocument();
				mSerializer.flush();
				dataWrite = writer.toString();
				// 파일 객체를 생성.
				FileOutputStream mFile = new FileOutputStream(file);
				try {
					// The serialized text is encoded here with the platform default charset.
					mFile.write(dataWrite.getBytes());
				} finally {
					mFile.close();
				}
			} else {

				Node nodes = document.getElementsByTagName(strPK).item(0); // 패키지명으로
																			// 불러오기

				if (nodes != null && strPK.equals(nodes.getNodeName())) { // 같은 패키지명이 있으면

					NodeList list = nodes.getChildNodes(); // package name tag
					// The child list also holds whitespace text nodes named "#text", so only
					// elements named APP are acted on.
					for (int i = 0; i < list.getLength(); i++) { // 해당 패키지명
						Node node = list.item(i); // APP Tag
						if (node.getNodeName().equals("APP")) {
							// checkAppkey scans every APP under the package, not only this node.
							// When the key is new, an APP is appended to the package element;
							// because the child list is live, the loop later reaches that new APP,
							// checkAppkey now returns true, and it takes the update branch,
							// writing the file a second time with the same values.
							if (checkAppkey(strPK, strAPPKEY, xmlFile,
									document) == false) { // APPKEY 체크

								Element root = document.getDocumentElement();
								NodeList newNodeList = root
										.getElementsByTagName(strPK);

								Element appElement = document
										.createElement("APP");
								appElement.setAttribute("key", strAPPKEY);

								Element idxElement = document
										.createElement("IDX");
								idxElement.appendChild(document
										.createTextNode(strIDX));

								Element tokenElement = document
										.createElement("TOKEN");
								tokenElement.appendChild(document
										.createTextNode(strTOKEN));

								Element modelElement = document
										.createElement("MODEL");
								modelElement.appendChild(document
										.createTextNode(strMODEL));

								Element osElement = document
										.createElement("OS");
								osElement.appendChild(document
										.createTextNode(strOS));
								
								Element sdkElement = document
										.createElement("SDK");
								sdkElement.appendChild(document
										.createTextNode(strVerRelease));

								appElement.appendChild(idxElement);
								appElement.appendChild(tokenElement);
								appElement.appendChild(modelElement);
								appElement.appendChild(osElement);
								appElement.appendChild(sdkElement);

								// item(0) is the same first package element found above, looked up
								// again from the root.
								newNodeList.item(0).appendChild(appElement);

								updateFile(document, file);
							} else if (strAPPKEY.equals(node.getAttributes()
									.getNamedItem("key").getNodeValue())) { // 있으면
								// Reached when the key already exists and this APP carries it;
								// each known child gets its text replaced, and any other children
								// are left as they are.
								NodeList depth_3 = node.getChildNodes(); // APP
																			// Tag
								for (int j = 0; j < depth_3.getLength(); j++) { // APP
																				// TAG
									Node node_3 = depth_3.item(j);
									if ("IDX".equals(node_3.getNodeName())) { // IDX
										node_3.setTextContent(strIDX);
									} else if ("TOKEN".equals(node_3
											.getNodeName())) { // TOKEN
										node_3.setTextContent(strTOKEN);
									} else if ("MODEL".equals(node_3
											.getNodeName())) { // MODEL
										node_3.setTextContent(strMODEL);
									} else if ("OS".equals(node_3
											.getNodeName())) { // OS
										node_3.setTextContent(strOS);
									} else if ("SDK".equals(node_3
											.getNodeName())) { // ANDROID SDK
										node_3.setTextContent(strVerRelease);
									}
								}
								// The file is written once per matching APP, so duplicate keys
								// cause one write each.
								updateFile(document, file);
							}
						}
					}
				} else { // 같은 패키지명이 없을 경우
					// No element exists for this package yet, so a new one holding a single APP is
					// appended under the root, leaving other packages' elements unchanged.
					Element root = document.getDocumentElement();

					Element pkElement = document.createElement(strPK); // 패키지명

					Element appElement = document.createElement("APP"); // APP
																		// tag
					appElement.setAttribute("key", strAPPKEY); // APPKEY

					Element idxElement = document.createElement("IDX"); // IDX
					idxElement.appendChild(document.createTextNode(strIDX));

					Element tokenElement = document.createElement("TOKEN"); // TOKEN
					tokenElement.appendChild(document
							.createTextNode(strTOKEN));

					Element modelElement = document.createElement("MODEL"); // MODEL
					modelElement.appendChild(document
							.createTextNode(strMODEL));

					Element osElement = document.createElement("OS"); // OS
					osElement.appendChild(document.createTextNode(strOS));

					Element sdkElement = document.createElement("SDK"); // ANDROID SDK
					sdkElement.appendChild(document.createTextNode(strVerRelease));
					appElement.appendChild(idxElement);
					appElement.appendChild(tokenElement);
					appElement.appendChild(modelElement);
					appElement.appendChild(osElement);
					appElement.appendChild(sdkElement);

					pkElement.appendChild(appElement);

					root.appendChild(pkElement);

					// xmlFile here is the same object that getXmlFile returned as file above.
					updateFile(document, xmlFile);
				}

			}
		} catch (IOException e) {
			// IO and null-pointer failures are only printed; the method returns without retrying,
			// and the file keeps whatever was last written.
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null instead of throwing for a missing or zero-length file (length() reports 0 for
	 * both) and for any configuration or parse failure.
	 */
	protected Document readFile() { // 불러오기
		Document document = null;
		DocumentBuilder documentBuilder;
		DocumentBuilderFactory documentBuilderFactory;
		try {

			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// 외부 엔티티는 불러오지 않음
			documentBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// An empty file is never parsed, because parsing it would raise a SAXException for
			// premature end of file.
			if (getXmlFile().length() != 0) {
				document = documentBuilder.parse(getXmlFile());
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// 그 외 오류는 무시하고 null 반환
		}
		return document;
	}

	/**
	 * Writes the whole DOM back over the given file through an identity Transformer; no output
	 * properties are set, so no indentation is added. Failures are only printed, and the file may
	 * stay as it was.
	 */
	protected void updateFile(Document doc, File xmlFile) { // 업데이트
		DOMSource source;
		TransformerFactory transformerFactory;
		Transformer transformer;
		StreamResult result;
		try {
			source = new DOMSource(doc);
			transformerFactory = TransformerFactory.newInstance();
			transformer = transformerFactory.newTransformer();
			result = new StreamResult(xmlFile); // 업데이트할 문서
			transformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when the first element named packName has an APP child whose key attribute equals
	 * appKey. An APP without a key attribute makes getNamedItem return null; the resulting
	 * NullPointerException is caught and ends the search with false.
	 */
	protected boolean checkAppkey(String packName, String appKey, File xmlFile,
			Document doc) { // APPKEY 체크
		Node nodes = null;
		try {
			nodes = doc.getElementsByTagName(packName).item(0);

			if (nodes != null) { // 패키지명이 있으면

				if (packName.equals(nodes.getNodeName())) {

					NodeList list = nodes.getChildNodes(); // package name tag
					for (int i = 0; i < list.getLength(); i++) { // 해당 패키지명
						Node node = list.item(i); // APP Tag
						if ("APP".equals(node.getNodeName())) {
							if (node.getAttributes() != null
									&& node.getAttributes().getNamedItem("key")
											.getNodeValue().equals(appKey))
								return true;
						}
					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * nodeName "PACKAGE" returns the package element's name if it exists. Depth 3 returns the
	 * matching APP's key, which is app_key itself when that APP exists and "" otherwise. Depth 4
	 * returns the text of the child named nodeName in the APP keyed app_key; for example, ("k1",
	 * "TOKEN", 4) gives that APP's TOKEN. Any other depth, or no match, gives "".
	 */
	protected String getFileValue(Context context, String app_key,
			String nodeName, int depth) { // xml Node별 value 가져오기

		String strPackName = getPackageName(context);

		Document doc = readFile();
		if (doc == null) {
			return "";
		}
		Node nodes;

		String value = "";
		try {
			nodes = doc.getElementsByTagName(strPackName).item(0);
			// Checked before depth, so "PACKAGE" wins whatever depth is passed.
			if (nodeName.equals("PACKAGE")) {
				if (nodes != null) {
					value = nodes.getNodeName();
					return value;
				}
			}
			if (nodes != null) {
				if (strPackName.equals(nodes.getNodeName())) {
					NodeList list = nodes.getChildNodes(); // package name tag
					for (int j = 0; j < list.getLength(); j++) { // APP 개수만큼
						Node node = list.item(j); // APP List
						if ("APP".equals(node.getNodeName())) {

							if (depth == 3) {

								if (node.getAttributes() != null
										&& app_key
												.equals(node.getAttributes()
														.getNamedItem("key")
														.getNodeValue())) {
									value = node.getAttributes()
											.getNamedItem("key").getNodeValue();
									break;
								}

							} else {
								NodeList listDepth4 = node.getChildNodes();
								for (int k = 0; k < listDepth4.getLength(); k++) {
									Node nodeDepth4 = listDepth4.item(k);
									if (nodeDepth4.getTextContent() != null) {

										if (nodeName.equals(nodeDepth4
												.getNodeName())) {
											if (depth == 4
													&& app_key
															.equals(node
																	.getAttributes()
																	.getNamedItem(
																			"key")
																	.getNodeValue())) {
												value = nodeDepth4
														.getTextContent();
												// Leaves only the inner loop; the APP loop goes on,
												// so if two APPs share a key, the later one's value
												// is returned.
												break;
											}
										}

									}

								}
							}
						}
					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return value;
	}

}
