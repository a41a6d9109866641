/*
 * Rewrites the uri of two named log destinations in an XML audit configuration so that their paths
 * sit under a given root directory, and saves the result over the same file. execute checks the
 * three required attributes and then calls parseAuditConfig. That method reads the file into bytes
 * and parses them with a cached builder. For each destination, it finds the logDestination element
 * by its name child, rewrites the uri text through parseURI, and serializes the whole document
 * back. All three setters must be called before execute runs.
 */
package com.wm.ant;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility to update Integration Server Audit config Log Destination URI paths under Docker
 */
public class DockerAuditConfigUtil extends Task {

    /**
     * Root directory name that parseURI inserts as the first path segment, for example "sag".
     */
    private String dockerRootDir;
    /**
     * Combined with auditConfigFile to locate the configuration; a relative directory resolves
     * against the working directory.
     */
    private String auditConfigDir;
    private String auditConfigFile;

    /**
     * Created lazily by getDocumentBuilder and reused for every parse done by this instance.
     */
    private DocumentBuilder documentBuilder;

    public void setDockerRootDir(String docker){
    	this.dockerRootDir=docker;
    }

    public void setAuditConfigDir(String auditConfigDir){
    	this.auditConfigDir=auditConfigDir;
    }

    public void setAuditConfigFile(String auditConfigFile){
    	this.auditConfigFile=auditConfigFile;
    }

    /**
     * Empty strings are rejected the same as null, so a blank attribute fails before any file is
     * read.
     */
    public void execute(){
    	if(dockerRootDir==null || dockerRootDir.length()==0)
    		throw new BuildException("missing Docker root directory name");
    	if(auditConfigDir==null || auditConfigDir.length()==0)
    		throw new BuildException("missing audit config directory name");
    	if(auditConfigFile==null || auditConfigFile.length()==0)
    		throw new BuildException("missing audit config file name");

    	parseAuditConfig();
    }

    private void parseAuditConfig(){
    	try{
        	File cfgFile=new File(auditConfigDir,auditConfigFile);

    		byte[] fileBytes=readFully(cfgFile);
    		Document doc=parseDocument(fileBytes);

    		// Destinations are matched by the exact text of their name child, and each one goes
    		// through the same read, rewrite and set sequence before the document is saved once.
    		Node destNode=getLogDestination(doc,"FailedAuditLog");
    		String dest=this.getLogDestinationURI(destNode);
    		dest=parseURI(dest);
    		this.setLogDestinationURI(destNode, dest);

    		destNode=getLogDestination(doc,"AuditFSDest");
    		dest=this.getLogDestinationURI(destNode);
    		dest=parseURI(dest);
    		this.setLogDestinationURI(destNode, dest);

    		// The file is overwritten only after both destinations are rewritten, so an earlier
    		// failure leaves it unchanged on disk.
    		fileBytes=documentToBytes(doc);

        	write(cfgFile,fileBytes);
    	}
    	catch (Exception e){
    		// Any failure, including parse and I/O errors, becomes a BuildException that carries
    		// only the original message, not the cause.
    		throw new BuildException("Audit Config Docker changes failed: "+e.getMessage());
    	}
    }

    private byte[] readFully( File file ) throws IOException{
        byte[] img = null;
        FileInputStream fis = new FileInputStream( file );
        try
        {
            img = readFully( fis );
        }
        finally{
            // Errors from close are ignored so they cannot replace the result or the exception of
            // the read.
            try { fis.close(); } catch( Throwable ig ){}
        }
        return img;
    }

    private void write( File file, byte[] data ) throws IOException{
        // A null array writes nothing; otherwise the existing file is truncated and replaced by
        // the bytes.
        if( data != null ){
            OutputStream w = new FileOutputStream( file );
            w.write( data );
            w.flush();
            w.close();
        }
    }

    /**
     * Copies the stream in 2048-byte chunks until read returns -1, treating an EOFException the
     * same as end of stream; the caller closes the stream.
     */
    private byte[] readFully( InputStream is ) throws IOException{
        BufferedInputStream bi = new BufferedInputStream( is );
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int len = 0;
        byte[] tempIn = new byte[2048];
        while( len != -1 ){
            try { len = bi.read( tempIn ); } catch( EOFException ex ){ len = -1; }
            if( len > 0 ) os.write( tempIn, 0, len );
        }
        return os.toByteArray();
    }

    private byte[] documentToBytes(Document doc) throws Exception{
		byte[] data=null;

    	DOMSource src = new DOMSource(doc);

    	ByteArrayOutputStream baos=new ByteArrayOutputStream();
    	StreamResult res = new StreamResult(baos);

   		Transformer tfmr=TransformerFactory.newInstance().newTransformer();
   		// Output is written as UTF-8 with indentation, so the saved file's formatting can differ
   		// from the input even where values are unchanged.
   		tfmr.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
   		tfmr.setOutputProperty(OutputKeys.INDENT,"yes");
        tfmr.transform(src, res);

		data=baos.toByteArray();

		baos.close();

		return data;
    }

	private DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        if (documentBuilder==null){
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			// Entity references stay as nodes, comments are dropped from the tree and so from the
			// rewritten file, and element names are matched without namespaces.
			factory.setExpandEntityReferences(false);
			factory.setIgnoringComments(true);
			factory.setNamespaceAware(false);
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilder=factory.newDocumentBuilder();
		}

        return documentBuilder;
	}

	/**
	 * Returns the first logDestination element that has a direct child element named name whose
	 * whole text equals destName, or null when none matches; whitespace around the name text
	 * prevents a match.
	 */
	private Node getLogDestination(Document doc, String destName){
		NodeList dests=doc.getElementsByTagName("logDestination");
		int len=dests.getLength();
		for (int i=0;i<len;i++){
			Node dest=dests.item(i);
			NodeList destChildren=dest.getChildNodes();
			int len2=destChildren.getLength();
			for (int j=0;j<len2;j++){
				Node child=destChildren.item(j);
				if (Node.ELEMENT_NODE==child.getNodeType()){
					String nodeName=child.getNodeName();
					if (nodeName.equals("name") && child.getTextContent().equals(destName)){
						return dest;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the text of the first direct uri child element, or null when there is none.
	 */
	private String getLogDestinationURI(Node dest){
		NodeList destChildren=dest.getChildNodes();
		int len2=destChildren.getLength();
		for (int j=0;j<len2;j++){
			Node child=destChildren.item(j);
			if (Node.ELEMENT_NODE==child.getNodeType()){
				String nodeName=child.getNodeName();
				if (nodeName.equals("uri")){
					return child.getTextContent();
				}
			}
		}
		return null;
	}

	/**
	 * Unlike the getter, this replaces the text of every direct uri child, not only the first.
	 */
	private void setLogDestinationURI(Node dest,String destURI){
		NodeList destChildren=dest.getChildNodes();
		int len2=destChildren.getLength();
		for (int j=0;j<len2;j++){
			Node child=destChildren.item(j);
			if (Node.ELEMENT_NODE==child.getNodeType()){
				String nodeName=child.getNodeName();
				if (nodeName.equals("uri")){
					child.setTextContent(destURI);
				}
			}
		}
	}

	private Document parseDocument(byte[] docBytes)throws Exception{
		ByteArrayInputStream bais=new ByteArrayInputStream(docBytes);
		return getDocumentBuilder().parse(bais);
	}

	/**
	 * Keeps the first four characters as the prefix, or five when the value starts with "file:".
	 * It drops everything before "/IntegrationServer" and inserts the root directory. With root
	 * "sag", "file:/opt/x/IntegrationServer/logs" keeps "file:" and takes
	 * "/IntegrationServer/logs", giving "file:/sag/IntegrationServer/logs". A value without
	 * "/IntegrationServer" comes back unchanged.
	 */
	private String parseURI(String uri){
		int protocol=0; //length of the URI protocol prefix
		int uristart=0;
		protocol=4; //default prefix length
		if (uri.startsWith("file:")){//"file:" prefix is 5 chars
			protocol=5;
		}
		int idx=uri.indexOf("/IntegrationServer");
		if (-1==idx){
			return uri; //no changes needed
		}

		String uriProtocol=uri.substring(0,protocol);
		String uriPath=uri.substring(idx);

		return uriProtocol+"/"+dockerRootDir+uriPath;
	}

	/**
	 * Runs the task outside Ant with fixed relative paths, so it must be started from the
	 * directory that contains config/auditing.
	 */
	public static void main(String[] args){
		DockerAuditConfigUtil util=new DockerAuditConfigUtil();
		util.setAuditConfigDir("config/auditing");
		util.setAuditConfigFile("AuditConfig.xml");
		util.setDockerRootDir("sag");
		util.execute();
	}
}
