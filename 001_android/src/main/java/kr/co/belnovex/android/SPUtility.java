/*
 * Stores SDK settings in the app's default SharedPreferences and keeps an XML registry file on
 * external storage that records, per package and per app key, an index, a token, the device model
 * and OS version names. One instance is created lazily by getInstance and holds the preference
 * handle, while the XML methods share the lazily created xmlFile. setNode reads the file with
 * readFile, then either writes a new document or edits the DOM and rewrites it through updateFile.
 * deleteNode, checkAppkey and getFileValue read the same layout: belnovex, then the package
 * element, then APP[key] holding IDX, TOKEN, MODEL, OS and SDK. createDirectory should run before
 * setNode so the parent directory exists when the file is created.
 */
package kr.co.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * <b>SDK Core Process for Preference Data Manage.</b>
 * <p>
 * Internal/External storages Data Manage
 */
public class SPUtility {
	
	/**
	 * Created on the first getInstance call and reused after that, so the Context passed to later
	 * calls is ignored.
	 */
	private static SPUtility singleton = null;
	private SharedPreferences preference;
	
	/**
	 * getInstance for SPUtility Object.
	 */
    protected static SPUtility getInstance(Context context) {
        if(singleton == null){
            singleton = new SPUtility(context);
        }
        return singleton;
    }
    private SPUtility(Context context) {
    	// Uses the default preference file of the given context, the same one any other
    	// PreferenceManager default lookup reads.
    	preference = PreferenceManager.getDefaultSharedPreferences(context);
    }
    protected final void saveApplicationPreference(String key, Object value) {
		// Blank or whitespace-only keys and null values are ignored, so nothing is written in
		// those cases.
		if(key == null || key.trim().equals("")){
			return;
		}
		if(value == null){
			return;
		}
		// The runtime type picks the typed put. Any value that is not an Integer, Boolean or Long
		// is cast to String, so it must be a String. commit writes synchronously on each call.
		if (value instanceof Integer){
			preference.edit().putInt(key,(Integer)value).commit();
		}else if (value instanceof Boolean){
			preference.edit().putBoolean(key,(Boolean)value).commit();
		}else if (value instanceof Long){
			preference.edit().putLong(key,(Long)value).commit();
		}else{
			preference.edit().putString(key,(String)value).commit();
		}
	}
    /**
     * Returns an empty string when the key is absent; the typed overloads below return the
     * caller's default instead.
     */
    protected final String getApplicationPreference(String key) {
		return preference.getString(key,"");
	}
    protected final long getApplicationPreference(String key, long defValue) {
		return preference.getLong(key,defValue);
	}
    protected final boolean getApplicationPreference(String key, boolean defValue) {
		return preference.getBoolean(key,defValue);
	}
    protected final int getApplicationPreference(String key, int defValue) {
		return preference.getInt(key,defValue);
	}
    protected final boolean applicationPreferenceContains(String key){
		return preference.contains(key);
	}
    
	/**
	 * Falls back to the literal text "null", because the result is used as an XML element name
	 * below.
	 */
	protected String getPackageName(Context context) {
		String strPackage=context.getPackageName();
		if(strPackage==null)
			strPackage="null";
    	return strPackage;
	}
	/**
	 * @return 현재 기기의 모델명
	 */
	protected String getDeviceModel() {
		return Build.MODEL;
	}
	/**
	 * @return 현재 기기의 sdk 버전
	 */
	protected String getSdkVer() {
		// Maps the numeric API level to a code name through getVersionName, rather than returning
		// the release string.
		return getVersionName(Build.VERSION.SDK_INT);
	}
	/**
	 * @return 현재 기기의 sdk 버전
	 */
	protected String getVerRelease() {
		return Build.VERSION.RELEASE;
	}
	/**
	 * Only API levels 14 to 19 and 21 to 23 have names. For example, 19 gives "KITKAT", while 20
	 * or 24 reach the default and give "unknown".
	 */
	private String getVersionName (final int sdk_int) {
		String strOS = "";
		switch(sdk_int) {
		case 14:
			strOS = "ICE_CREAM_SANDWICH";
			break;
		case 15:
			strOS = "ICE_CREAM_SANDWICH_MR1";
			break;
		case 16:
			strOS = "JELLY_BEAN";
			break;
		case 17:
			strOS = "JELLY_BEAN_MR1";
			break;
		case 18:
			strOS = "JELLY_BEAN_MR2";
			break;
		case 19:
			strOS = "KITKAT";
			break;
		case 21:
			strOS = "LOLLIPOP";
			break;
		case 22:
			strOS = "LOLLIPOP_MR1";
			break;
		case 23:	//android m
			strOS = "M";
			break;
		default:
			strOS = "unknown";
			break;
		}
		return strOS;
	}	
	
	/**
	 * External Storage Path Refer.
	 */
	private static final String strDicName	="/.BelnoVex/";
	/**
	 * Resolved once when the class loads, from the external storage root, so every caller points
	 * at the same directory.
	 */
	private static final String strDicPath = Environment.getExternalStorageDirectory().getAbsolutePath() + strDicName;
	private static final String strFileName ="belnoVex.xml";
	/**
	 * Full path of the XML registry; readFile, setNode, deleteNode and getFileValue all work on
	 * this one file.
	 */
	private static final String strFilePath = strDicPath + strFileName;

	/**
	 * Method for creating the directory and the "xml" file instance on External Device Storage.
	 */
	protected void createDirectory(Context mContext){
    	// mkdir creates only the last directory level and its result is not checked, so a failure
    	// shows up later when the file is created.
    	File mDir = new File(strDicPath);
    	if (!mDir.exists()) {
    		mDir.mkdir();
    	}
    	// Replaces the cached File with one for the same path that getXmlFile would build.
    	xmlFile=new File(strFilePath);
    }
	/**
	 * File Instance
	 */
	private File xmlFile;
	/**
	 * BelnoVex xml file에 접근을 위한 메소드
	 */
	protected File getXmlFile(){
		// Built lazily, so callers that skip createDirectory still get the same path.
		if(xmlFile==null){
			xmlFile=new File(strFilePath);
		}
		return xmlFile;
	}
    protected  void setNode(Context context, String appKey, String idx, String token) {
    	try {
	    	String strPK = this.getPackageName(context);
			String strIDX = idx;
			String strTOKEN = token;
			String strAPPKEY = appKey;
			String strMODEL = this.getDeviceModel();
			String strOS = this.getSdkVer();
			String strVerRelease=this.getVerRelease();
	
			File file=this.getXmlFile();
			// readFile returns null for a missing, empty or unparsable file. That case is handled
			// like a missing file: the whole file is rewritten with only this package and app key.
			Document document=readFile();
			if (!file.isFile() || document == null){
				/**
				 *xml 문서가 없거나 비어 있거나 읽을 수 없는 경우, 새로 생성.
				 */
				file.createNewFile();
				XmlSerializer mSerializer=Xml.newSerializer();
				StringWriter writer=new StringWriter();
				mSerializer.setOutput(writer);
				// Declares a standalone document. Indentation is turned on only after this call,
				// so it applies to the tags that follow.
				mSerializer.startDocument(null, true);
				mSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				mSerializer.startTag(null, "belnovex");
				// The package name itself becomes the element name under belnovex, for example
				// <com.example.app>.
				mSerializer.startTag(null, strPK);
				mSerializer.startTag(null, "APP");
				mSerializer.attribute("", "key", strAPPKEY);
	    			mSerializer.startTag(null, "IDX");
	    			mSerializer.text(strIDX);
	    			mSerializer.endTag(null, "IDX");
	    			mSerializer.startTag(null, "TOKEN");
	    			mSerializer.text(strTOKEN);
	    			mSerializer.endTag(null, "TOKEN");
	    			mSerializer.startTag(null, "MODEL");
	    			mSerializer.text(strMODEL);
	    			mSerializer.endTag(null, "MODEL");
	    			mSerializer.startTag(null, "OS");
	    			mSerializer.text(strOS);
	    			mSerializer.endTag(null, "OS");
	    			mSerializer.startTag(null, "SDK");
	    			mSerializer.text(strVerRelease);
	    			mSerializer.endTag(null, "SDK");
    			mSerializer.endTag(null, "APP");
    			mSerializer.endTag(null, strPK);
				mSerializer.endTag(null, "belnovex");
				mSerializer.endDocument();
				mSerializer.flush();
				
				String dataWrite=writer.toString();
				// Writes the serialized text in the platform default charset and closes the stream
				// even when write fails.
				FileOutputStream mFile=new FileOutputStream(file);
				try {
					mFile.write(dataWrite.getBytes());
				} finally {
					mFile.close();
				}
			}else { //Already Exist to xml
				// getElementsByTagName searches the whole tree, so the first element anywhere with
				// this package name is used.
				Node nodes=document.getElementsByTagName(strPK).item(0);
				
				if (nodes!=null && strPK.equals(nodes.getNodeName())) {
					GCMConstants.showLog("node name ::: " + nodes.getNodeName());
					
					NodeList list=nodes.getChildNodes();
					
					// Child lists include whitespace text nodes named #text, which never match
					// APP. This check therefore only separates an empty element from a non-empty
					// one.
					if(list.getLength()!=0){
						GCMConstants.showLog(""+list.getLength());
						for (int i = 0; i < list.getLength(); i++) {
							
							Node node = list.item(i);
				            GCMConstants.showLog("node : " + node.getNodeName());
							if ("APP".equals(node.getNodeName())) {
								// An APP element without a key attribute makes getNamedItem return
								// null and throws NullPointerException, which the outer catch
								// turns into a log entry with nothing written.
								String nodeValue=node.getAttributes().getNamedItem("key").getNodeValue();
								GCMConstants.showLog(nodeValue);
								// On a key match, every known child is overwritten in place with
								// setTextContent and unknown children are left alone. The file is
								// then rewritten before returning, so the append code below never
								// runs.
								if(appKey.equals(nodeValue)){
									
					                NodeList node_2 = node.getChildNodes();
					                GCMConstants.showLog(node_2.getLength()+"");
					                for(int j=0;j<node_2.getLength();j++){
						                if(!node.getAttributes().getNamedItem("key").getNodeValue().equals(appKey)){
											break;
						                }
						                Node node_3 = node_2.item(j);
						                GCMConstants.showLog("appkey ::: " + node_3.getNodeName().toString());
						                
						                if ("IDX".equals(node_3.getNodeName())) {
											node_3.setTextContent(strIDX);
											
										}else if ("TOKEN".equals(node_3.getNodeName())) {
											node_3.setTextContent(strTOKEN);
										}else if ("MODEL".equals(node_3.getNodeName())) {
											node_3.setTextContent(strMODEL);
										}else if ("OS".equals(node_3.getNodeName())) {
											node_3.setTextContent(strOS);
										}else if ("SDK".equals(node_3.getNodeName())) {
											node_3.setTextContent(strVerRelease);
										}
						                
					                }
					                GCMConstants.showLog("already");
									updateFile(document,file);
									return;
								}
							}
						}
						
						// No APP node with this key yet: append a new one.
						Element root=document.getDocumentElement();
						// pkList.item(0) is the same package element found above, since both
						// searches return the first match in document order.
						NodeList pkList=root.getElementsByTagName(strPK);
						
			            Element appElement = document.createElement("APP");
			            appElement.setAttribute("key", strAPPKEY);
						
						Element idxElement = document.createElement("IDX");
						idxElement.appendChild(document.createTextNode(strIDX));
						
						Element tokenElement = document.createElement("TOKEN");
						tokenElement.appendChild(document.createTextNode(strTOKEN));
						
						Element modelElement = document.createElement("MODEL");
						modelElement.appendChild(document.createTextNode(strMODEL));
						
						Element osElement = document.createElement("OS");
						osElement.appendChild(document.createTextNode(strOS));
						Element sdkElement = document.createElement("SDK");
						sdkElement.appendChild(document.createTextNode(strVerRelease));
						
						appElement.appendChild(idxElement);
						appElement.appendChild(tokenElement);
						appElement.appendChild(modelElement);
						appElement.appendChild(osElement);
						appElement.appendChild(sdkElement);
						
						pkList.item(0).appendChild(appElement);
		                
						this.updateFile(document, file);
						GCMConstants.showLog("empty");
					}else{
						// The package element exists but has no children, so the new APP is
						// appended the same way as in the branch above.
						Element root=document.getDocumentElement();
						NodeList pkList=root.getElementsByTagName(strPK);
						
			            Element appElement = document.createElement("APP");
			            appElement.setAttribute("key", strAPPKEY);
						
						Element idxElement = document.createElement("IDX");
						idxElement.appendChild(document.createTextNode(strIDX));
						
						Element tokenElement = document.createElement("TOKEN");
						tokenElement.appendChild(document.createTextNode(strTOKEN));
						
						Element modelElement = document.createElement("MODEL");
						modelElement.appendChild(document.createTextNode(strMODEL));
						
						Element osElement = document.createElement("OS");
						osElement.appendChild(document.createTextNode(strOS));
						Element sdkElement = document.createElement("SDK");
						sdkElement.appendChild(document.createTextNode(strVerRelease));
						
						appElement.appendChild(idxElement);
						appElement.appendChild(tokenElement);
						appElement.appendChild(modelElement);
						appElement.appendChild(osElement);
						appElement.appendChild(sdkElement);
						
						pkList.item(0).appendChild(appElement);
		                
						this.updateFile(document, file);
					}
				} else {
					// No element is named after this package yet, so a new package element holding
					// one APP is appended under the root belnovex element.
					Element root=document.getDocumentElement();
		            Element pkElement = document.createElement(strPK);
		            
					Element appElement = document.createElement("APP");
					appElement.setAttribute("key", strAPPKEY);
					
					Element idxElement = document.createElement("IDX");
					idxElement.appendChild(document.createTextNode(strIDX));
					
					Element tokenElement = document.createElement("TOKEN");
					tokenElement.appendChild(document.createTextNode(strTOKEN));
					
					Element modelElement = document.createElement("MODEL");
					modelElement.appendChild(document.createTextNode(strMODEL));
					
					Element osElement = document.createElement("OS");
					osElement.appendChild(document.createTextNode(strOS));
					Element sdkElement = document.createElement("SDK");
					sdkElement.appendChild(document.createTextNode(strVerRelease));

					appElement.appendChild(idxElement);
					appElement.appendChild(tokenElement);
					appElement.appendChild(modelElement);
					appElement.appendChild(osElement);
					appElement.appendChild(sdkElement);
					
	                pkElement.appendChild(appElement);
	                root.appendChild(pkElement);
	                
					// xmlFile holds the same File that getXmlFile returned as file above.
					this.updateFile(document, xmlFile);
				}
			}
    	} catch (IOException e) {
			// An IOException from createNewFile or the stream, or a NullPointerException from a
			// malformed node, ends the call with only a log entry, and nothing is reported to the
			// caller.
			e.printStackTrace();
			Log.e("BelnoVex Error Log", "파일 저장 권한이 비활성 상태입니다.");
		} catch (NullPointerException e){
			Log.e("BelnoVex Error Log", "파일 저장 권한이 비활성 상태입니다.");
			e.printStackTrace();
		}
	}
    
    protected Document readFile() {
    	DocumentBuilderFactory documentBuilderFactory=null;
    	DocumentBuilder documentBuilder=null;
    	Document document=null;
    	try{
	    	try {
				// Any parser or I/O failure is printed and null is returned, and the outer catch
				// swallows everything else, so callers only ever see a document or null.
				documentBuilderFactory=DocumentBuilderFactory.newInstance();
				// Refuse DOCTYPE declarations where the parser supports it (external entities).
				try {
					// Parsers that do not support this feature throw. That exception is ignored,
					// so parsing still proceeds, with entity reference expansion turned off below.
					documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}
				documentBuilderFactory.setExpandEntityReferences(false);
				documentBuilder=documentBuilderFactory.newDocumentBuilder();
				// A missing or empty file has length 0, so no parse is tried and null is returned;
				// setNode treats that as a reason to write a fresh file.
				if(getXmlFile().length()!=0){
					document=documentBuilder.parse(getXmlFile());
				}
	    	} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}catch(Throwable e){
    	}
		return document;
	}
    protected  void updateFile(Document doc, File xmlFile){

    	try {
			DOMSource source=new DOMSource(doc);
			TransformerFactory transformerFactory=TransformerFactory.newInstance();
			// A default Transformer serializes the whole DOM and overwrites the target file;
			// failures are only printed.
			Transformer transformer=transformerFactory.newTransformer();

			StreamResult result=new StreamResult(xmlFile);
			
			transformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
    }
    
    protected  void deleteNode(Context context, String appKey){
    	String strPackName=this.getPackageName(context);
    	Document doc = this.readFile();
    	// There is nothing to delete when the file is missing, empty or unparsable.
    	if(doc ==null){
    		return;
    	}
    	try {
			Node nodes=doc.getElementsByTagName(strPackName).item(0);
			if(nodes!=null && strPackName.equals(nodes.getNodeName())){
				
				NodeList list=nodes.getChildNodes();
				for(int j=0; j<list.getLength(); j++){
					Node node = list.item(j);
					if("APP".equals(node.getNodeName())){
						// Only the first APP with this key under the first matching package
						// element is removed. The loop stops at once because removing a child
						// shifts the live NodeList.
						if(node.getAttributes()!=null && appKey.equals(node.getAttributes().getNamedItem("key").getNodeValue())){
							node.getParentNode().removeChild(node);
							// The cached xmlFile field was set by readFile through getXmlFile, so
							// the same path is rewritten.
							this.updateFile(doc, xmlFile);
							GCMConstants.showLog("delete node");
							break;
						}
					}
				}
			}
		} catch (NullPointerException e) {

			e.printStackTrace();
		}
    }
    
    /**
     * Reports whether the element for packName holds an APP whose key equals appKey. A null doc,
     * or an APP without a key attribute, raises NullPointerException, which is caught and gives
     * false.
     */
    protected  boolean checkAppkey(String packName, String appKey, Document doc) {
    	try{
			Node nodes=doc.getElementsByTagName(packName).item(0);
			if(nodes!=null && packName.equals(nodes.getNodeName())){
				
				NodeList list=nodes.getChildNodes();
				for(int i=0; i<list.getLength(); i++){
					Node node = list.item(i);
					if("APP".equals(node.getNodeName()) && node.getAttributes()!=null){
						GCMConstants.showLog("chk [" + i + "] ::: " + node.getAttributes().getNamedItem("key").getNodeValue());
						if(node.getAttributes().getNamedItem("key").getNodeValue().equals(appKey)){
							GCMConstants.showLog("is already");
							return true;
						}else{
							GCMConstants.showLog("empty");
						}
					}
				}
			}
			return false;
    	} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
    	}
    }

    /**
     * Reads one value for the current package. Key PACKAGE returns the package element's name,
     * depth 3 returns appKey itself if an APP with that key exists, and depth 4 returns the text
     * of the child named key inside that APP. Any other depth, or no match, gives an empty string.
     */
    protected  String getFileValue(Context context, String appKey, String key, int depth){
    	String strPackName=this.getPackageName(context);
    	Document doc = this.readFile();
    	String value ="";
    	if(doc ==null){
    		return value;
    	}
    	try {
			Node nodes=doc.getElementsByTagName(strPackName).item(0);
			
			if(key.equals("PACKAGE")){
				if(nodes!=null)
					value = nodes.getNodeName();
			}else if(nodes!=null && strPackName.equals(nodes.getNodeName())){
				NodeList list=nodes.getChildNodes();
				GCMConstants.showLog("getFile length : " + list.getLength());
				int max=list.getLength();
				for(int j=0; j<max; j++){
					Node node = list.item(j);
					if("APP".equals(node.getNodeName())){
						if(depth==3){
							if(node.getAttributes()!=null && appKey.equals(node.getAttributes().getNamedItem("key").getNodeValue())){
								value = node.getAttributes().getNamedItem("key").getNodeValue();
								break;
							}
						}else{
							NodeList listDepth4 = node.getChildNodes();
							for(int k=0; k<listDepth4.getLength(); k++){
								Node nodeDepth4 = listDepth4.item(k);
								// For example, appKey "k1", key "TOKEN" and depth 4 return the
								// TOKEN text of <APP key="k1">. The break leaves only the inner
								// loop, so a later APP with the same key would overwrite value.
								if(nodeDepth4.getTextContent()!=null && key.equals(nodeDepth4.getNodeName())){
									if(depth==4 && appKey.equals(node.getAttributes().getNamedItem("key").getNodeValue())){
										value = nodeDepth4.getTextContent();
										break;
									}
								}
							}
						}
					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			return value;
		}
    	GCMConstants.showLog("getFile Value : " + value);
    	return value;
    }
    
}
