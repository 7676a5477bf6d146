package com.tencent.liteav.txcvodplayer.cache;

import android.net.Uri;
import android.util.Log;

import player.bridge.Decoder;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CacheManager {

	private static final String TAG = "b";

	private static CacheManager instance = new CacheManager();

	private String  cacheDir;
	private String  suffix;
	private int     maxEntries;

	private ArrayList<CacheEntry> entries;
	private HashSet<CacheEntry>   usedEntries;

	public static CacheManager getInstance() {
		return instance;
	}

	public static class CacheEntry implements Serializable {
		public String fileType;
		public Long   time;
		public String url;
		public String path;

		public String getUrl() {
			return this.url;
		}

		public void setTime(Long timeStamp) {
			this.time = timeStamp;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getPath() {
			return this.path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public Long getTime() {
			return this.time;
		}

		public void setFileType(String type) {
			this.fileType = type;
		}

		public String getFileType() {
			if (null == this.fileType && null != this.path) {
				if (this.path.endsWith(Decoder.decode(""))) {
					return Decoder.decode("");
				}
				if (this.path.endsWith(Decoder.decode(""))) {
					return Decoder.decode("");
				}
			}
			return this.fileType;
		}
	}

	private void deleteFiles(String path, final String fileType) {
		final String filePath = this.cacheDir + Decoder.decode("") + path;
		Thread deleteThread = new Thread(new Runnable() {

			@Override
			public void run() {
				File file;
				file = new File(filePath);
				file.delete();

				if (fileType.equals(Decoder.decode(""))) {
					String extraFile = filePath.concat(Decoder.decode(""));
					file = new File(extraFile);
					file.delete();
				}

				Log.w(TAG, Decoder.decode("") + filePath);
			}
		}, Decoder.decode(""));

		deleteThread.start();
	}

	private void deleteEntry(CacheEntry entry) {
		deleteFiles(entry.getPath(), entry.getFileType());
	}

	private void warnIfDirNotEmpty() {
		File cacheDir = new File(this.cacheDir);
		if (cacheDir.listFiles().length > 0) {
			Log.w(TAG, Decoder.decode("") + this.cacheDir + Decoder.decode(""));
		}
	}

	public static String digestHex(String string) {
		byte[] digest;

		try {
			MessageDigest messageDigest = MessageDigest.getInstance(Decoder.decode(""));
			digest = messageDigest.digest(string.getBytes(Decoder.decode("")));
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		//convert the byte to hex format
		StringBuilder hexString = new StringBuilder(digest.length * 2);

		for (byte b : digest) {
			int value = b & 0xff;
			if (value < 16) {
				hexString.append(Decoder.decode(""));
			}
			hexString.append(Integer.toHexString(value));
		}

		return hexString.toString();
	}

	public void setMaxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
	}

	public void touch(CacheEntry entry) {
		entry.time = System.currentTimeMillis();
		entries.remove(entry);
		entries.add(entry);
		save();
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void release(String path, boolean remove) {
		Iterator<CacheEntry> i = usedEntries.iterator();
		while (i.hasNext()) {
			CacheEntry entry = i.next();
			if (entry.getPath().equals(path)) {
				i.remove();
				if (remove) {
					deleteEntry(entry);
					entries.remove(entry);
					save();
				}
			}
		}
	}

	public void setCacheDir(String cacheDir) {
		String path;
		if (cacheDir.endsWith(Decoder.decode(""))) {
			path = cacheDir.concat(Decoder.decode(""));
		}
		else {
			path = cacheDir.concat(Decoder.decode(""));
		}

		if (this.cacheDir != null && this.cacheDir.equals(path)) {
			return;
		}
		this.cacheDir = path;

		if (null == this.cacheDir) {
			return;
		}

		File dir = new File(this.cacheDir);
		dir.mkdirs();

		if (!this.load()) {
			this.warnIfDirNotEmpty();
		}
	}

	public boolean load() {
		this.entries = new ArrayList<CacheEntry>();
		this.usedEntries = new HashSet<>();
		String cacheFileName = this.cacheDir + Decoder.decode("") + Decoder.decode("");
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new File(cacheFileName));

			NodeList elementList = doc.getElementsByTagName(Decoder.decode(""));
			Node childNode = elementList.item(0).getFirstChild();

			while (childNode != null) {
				CacheEntry entry = new CacheEntry();
				Node meta = childNode.getFirstChild();
				while (meta != null) {
					if (meta.getNodeName().equals(Decoder.decode(""))) {
						entry.setPath(meta.getFirstChild().getNodeValue());
					}
					else if (meta.getNodeName().equals(Decoder.decode(""))) {
						entry.setTime(Long.parseLong(meta.getFirstChild().getNodeValue()));
					}
					else if (meta.getNodeName().equals(Decoder.decode(""))) {
						entry.setUrl(meta.getFirstChild().getNodeValue());
					}
					else if (meta.getNodeName().equals(Decoder.decode(""))) {
						entry.setFileType(meta.getFirstChild().getNodeValue());
					}
					meta = meta.getNextSibling();
				}
				this.entries.add(entry);
				childNode = childNode.getNextSibling();
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}


		return true;
	}

	public String normalizeUrl(String url) {
		String marker = Decoder.decode("");
		int markerLength = marker.length();
		int markerIndex;
		int cutIndex;
		int separatorIndex;

		markerIndex = url.indexOf(marker);
		if (markerIndex > -1) {
			separatorIndex = url.indexOf(Decoder.decode(""), markerIndex + markerLength);
			if (separatorIndex > -1 && separatorIndex < url.length() - 1) {
				url = url.substring(0, markerIndex) + url.substring(separatorIndex + 1);
			}
		}
		cutIndex = url.indexOf(Decoder.decode(""));
		if (cutIndex > -1) {
			url = url.substring(0, cutIndex);
		}
		return url;
	}

	public void save() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.newDocument();
			Element rootElement = document.createElement(Decoder.decode(""));
			document.appendChild(rootElement);


			Iterator<CacheEntry> entryIter = this.entries.iterator();
			while (entryIter.hasNext()) {
				CacheEntry entry = entryIter.next();
				Element entryNode = document.createElement(Decoder.decode(""));
				rootElement.appendChild(entryNode);

				Element pathElem = document.createElement(Decoder.decode(""));
				pathElem.appendChild(document.createTextNode(entry.getPath()));
				entryNode.appendChild(pathElem);

				Element timeElem = document.createElement(Decoder.decode(""));
				timeElem.appendChild(document.createTextNode(entry.getTime().toString()));
				entryNode.appendChild(timeElem);

				Element urlElem = document.createElement(Decoder.decode(""));
				urlElem.appendChild(document.createTextNode(entry.getUrl()));
				entryNode.appendChild(urlElem);

				Element typeElem = document.createElement(Decoder.decode(""));
				typeElem.appendChild(document.createTextNode(entry.getFileType()));
				entryNode.appendChild(typeElem);
			}

			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			DOMSource xmlSource = new DOMSource(document);
			StreamResult result = new StreamResult();
			File file = new File(this.cacheDir, Decoder.decode(""));
			result.setSystemId(file.getAbsolutePath());
			transformer.transform(xmlSource, result);

			System.out.println(Decoder.decode(""));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public CacheFile getCacheFile(String url) {
		if (null == this.cacheDir || null == url) {
			return null;
		}

		String source = this.normalizeUrl(url);
		CacheEntry entry = null;

		File dir = new File(this.cacheDir);
		if (!dir.mkdirs() && !dir.isDirectory()) {
			return null;
		}

		//查找能否找到缓存
		Iterator<CacheEntry> iterator = entries.iterator();
		while (iterator.hasNext()) {
			entry = iterator.next();
			if (entry.url.equals(source)) {
				this.touch(entry);
				usedEntries.add(entry);
				return new CacheFile(entry.path, this.cacheDir, entry.fileType);
			}
		}

		//找不到缓存，判断缓存数量，超过maxEntry的数量就删除最开始的几个
		iterator = entries.iterator();
		while (iterator.hasNext() && entries.size() >= this.maxEntries) {
			entry = iterator.next();
			if (!usedEntries.contains(entry)) {
				this.deleteEntry(entry);
				iterator.remove();
			}
		}

		entry = this.addEntry(source);

		if (null != entry) {
			usedEntries.add(entry);

			return new CacheFile(entry.path, this.cacheDir, entry.fileType);
		}
		return null;
	}

	public boolean isCacheable(String url) {
		Uri uri = Uri.parse(url);
		if (uri == null || uri.getPath() == null || uri.getScheme() == null) {
			return false;
		}
		if (!uri.getScheme().startsWith(Decoder.decode(""))) {
			return false;
		}

		if (uri.getPath().endsWith(Decoder.decode("")) || uri.getPath().endsWith(Decoder.decode(""))   || uri.getPath().endsWith(Decoder.decode("")) || uri.getPath().endsWith(Decoder.decode(""))) {
			return true;
		}

		return false;
	}

	public CacheEntry addEntry(String url) {
		CacheEntry entry = new CacheEntry();
		entry.url = url;
		entry.time = System.currentTimeMillis();
		String hashedName = digestHex(url);

		Uri uri = Uri.parse(url);
		if (uri.getPath().endsWith(Decoder.decode("")) || uri.getPath().endsWith(Decoder.decode(""))) {
			if (this.suffix != null) {
				entry.setPath(hashedName + Decoder.decode("") + this.suffix);
			}
			else {
				entry.setPath(hashedName + Decoder.decode(""));
			}
			entry.setFileType(Decoder.decode(""));
		}
		else if (uri.getPath().endsWith(Decoder.decode("")) || uri.getPath().endsWith(Decoder.decode(""))) {
			entry.setPath(hashedName + Decoder.decode(""));

			entry.setFileType(Decoder.decode(""));
		}
		else {

			return null;
		}

		entries.add(entry);
		save();
		return entry;
	}

}
