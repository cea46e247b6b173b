package cl.pelnorex.eculink;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class provides an easy-to-use interface to download ECU-COM definitions
 * from a URL, or from the ECUSER program running on the ECU-Host.
 * LayoutManager can be used to fetch single layouts, then used by InputMap,
 * OutputMap, and CmdMap to format the input/output buffer.
 * For example:
 *
 * <pre>
 * LayoutManager lm = new LayoutManager("http://www.yourdomain.example/ecu-com/*");
 * Layout lPrin = lm.getLayout("print"); // loads http://www.yourdomain.example/ecu-com/print.asp
 * Layout lQuit = lm.getLayout("quit");  // loads http://www.yourdomain.example/ecu-com/quit.asp
 * </pre>
 *
 * If the URI does not contain an asterisk(*), it must end with a slash or
 * backslash; it is then assumed to be a directory name and the string
 * "*.asp" is appended to it.
 *
 * If the URI starts with "ecuser:", definitions are fetched from the ECUSER
 * program running on the ECU-Host. For example:
 *
 * <pre>
 * LayoutManager lm = new LayoutManager("ecuser://ecu-host.example/");
 * Layout lPrin = lm.getLayout("print");
 * Layout lQuit = lm.getLayout("quit");
 * </pre>
 *
 * Any pre-defined layouts can be loaded with putLayout() and reused later.
 */
public final
class LayoutManager {

	private final String uri;
	private final Hashtable layouts;
	private final String ecuserHost;
	private final Layout ecuLayout;

	private Transport ecuserLink;

	/**
	 * Creates a new layout manager for the given URI. The URI can be
	 * either a URL or an ECUSER connection.
	 *
	 * If the URI does not contain an asterisk(*), it must end with a
	 * slash or backslash; it is then assumed to be a directory name and
	 * the string "*.asp" is appended to it.
	 *
	 * If the URI starts with "ecuser:", definitions are fetched from the
	 * ECUSER program running on the ECU-Host.
	 *
	 * Any pre-defined layouts can be loaded with putLayout() and reused
	 * later.
	 *
	 * @param uri the URI to load layout definitions from.
	 */
	public LayoutManager(String uri) {
		// Empty is rejected like null, with NullPointerException rather than
		// IllegalArgumentException.
		if(uri == null || uri.length() == 0) {
			throw new NullPointerException("URI is null or empty");
		} else if(uri.indexOf('*') < 0) {
			char c = uri.charAt(uri.length() - 1);
			if(c == '/' || c == '\\') {
				uri = new StringBuffer(uri).append("*.asp").toString();
			} else {
				throw new IllegalArgumentException("URI is missing the '*' placeholder");
			}
		}

		String ecuserHost = null;
		Layout ecuLayout = null;
		if(uri.startsWith("ecuser:")) {
			try {
				URI u = new URI(uri);
				ecuserHost = Util.canonicalName(u.getHost());
			} catch(URISyntaxException x) {
				// Only the parse message is kept; the URISyntaxException itself is not chained.
				throw new IllegalArgumentException(x.getMessage());
			}
			// getLayout tells ECUSER mode from a non-null host, so a missing host has to fail
			// here.
			if(ecuserHost == null) {
				throw new IllegalArgumentException("ECUSER URI requires a host name");
			}

			// Built once per manager. getLayout returns it without any ECUSER request when the
			// lookup key equals "ECU_COM".
			Layout l = new Layout("ECU-COM");
			l.addField(7, "TIPO", 2, 0, null);
			l.addField(7, "NOMBRE", 10, 0, null);
			l.addField(7, "CODIGO", 2, 0, null);
			l.addField(7, "CHECKSUM", 2, 0, null);
			l.addField(4, "TOTAL-SEGM", 2, 0, null);
			l.addField(4, "NRO-SEGM", 2, 0, null);
			l.addField(7, "INFORMACIO", 1, 0, null);
			l.addField(4, "LRG-SEGM", 4, 0, null);
			l.addField(2, "INFO", 2000, 20, null);
			l.addField(7, "LBX-DATA", 100, 0, null);
			l.addField(3, "INFO", 2000, 0, null);
			l.complete("?a");
			ecuLayout = l;
		}

		this.uri = uri;
		this.ecuserLink = null;
		this.ecuserHost = ecuserHost;
		this.layouts = new Hashtable();
		this.ecuLayout = ecuLayout;
	}

	/**
	 * Obtains the URI to use to fetch layout definitions.
	 *
	 * @return the URI to use to fetch layout definitions.
	 */
	public final String getURI() {
		return uri;
	}

	/**
	 * Obtains an Iterator over the loaded layouts; the iterator is
	 * not modifiable.
	 *
	 * @return an unmodifiable Iterator over the layouts.
	 */
	public final Iterator iterator() {
		// The view is backed by the table, so changing the cache while iterating may make the
		// iterator throw ConcurrentModificationException.
		return Collections.unmodifiableCollection(layouts.values()).iterator();
	}

	/**
	 * Removes all loaded layouts from the cache.
	 */
	public final void clear() {
		layouts.clear();
	}

	/**
	 * Adds the given layout to the cache and returns the old cached Layout.
	 * This method can be used to manually define or load layouts. If the layout
	 * name is already defined, the old one is returned.
	 *
	 * @param l the Layout to add to the cache.
	 * @return the old layout with the same name.
	 */
	public final Layout putLayout(Layout l) {
		if(l == null) {
			throw new NullPointerException("layout is null");
		} else if(!l.isComplete()) {
			throw new IllegalArgumentException("layout is not complete");
		}
		// Keyed the same way getLayout looks up, so this replaces whatever getLayout would
		// otherwise fetch for that name.
		String name = Util.canonicalName(l.getName());
		return (Layout) layouts.put(name, l);
	}

	/**
	 * Gets the requested layout definition. If the layout has not been previously
	 * loaded or manually added with putLayout(), it is fetched and cached.
	 *
	 * @param name the name of the layout, e.g. "print".
	 * @return the layout definition.
	 */
	public final Layout getLayout(String name) {
		if(name == null || name.length() == 0) {
			throw new NullPointerException("Layout name is null or empty");
		}

		String sName = Util.canonicalName(name);
		Layout l = (Layout) layouts.get(sName);
		if(l != null) {
			return l;
		}
		// The cache is written only after compiling succeeds, so a failed fetch or compile caches
		// nothing and the next call tries again.
		l = new Layout();

		if(ecuserHost == null) {
			String asp = fetchLayout(name);
			l.compile(asp);
		} else {
			if(!sName.equals("ECU_COM")) {
				String elx = loadEcuLayout(name);
				l.compileEcu(elx);
			} else {
				l = ecuLayout;
			}
		}

		// Lookup and store are separate calls, so concurrent misses for one name may each fetch;
		// the last store wins.
		layouts.put(sName, l);
		return l;
	}

	private String fetchLayout(String name) {
		// Layout files are requested by lowercased name.
		String s = Util.canonicalName(name).toLowerCase();
		String url = Util.resolveUri(uri, s);
		try {
			URLConnection urlc = new URL(url).openConnection();
			// Caching is off so each fetch reads current server content.
			urlc.setUseCaches(false);
			InputStream in = urlc.getInputStream();
			try {
				int n;
				byte[] b = new byte[4096];
				ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
				while((n = in.read(b, 0, b.length)) != -1) {
					out.write(b, 0, n);
				}
				s = Util.toText(out);
			} finally {
				in.close();
			}

			// Text before the "VR:1.0:" marker is discarded; a reply without the marker is
			// rejected.
			int x = s.indexOf(Layout.VERSION_MARK);
			if(x < 0) {
				throw new IllegalArgumentException(new StringBuffer("Invalid layout: ")
					.append(name).toString());
			}
			s = s.substring(x);
			return s;
		} catch(Exception ex) {
			// Every failure, including a missing marker and I/O errors, reaches callers as
			// LinkException with the URL in the message.
			throw new LinkException(new StringBuffer("Could not load layout ")
				.append(name).append(" from URL ").append(url).toString(), ex);
		}
	}

	private String loadEcuLayout(String name) {
		try {
			// setLink must first have supplied a link for this host. This LinkException is itself
			// wrapped by the catch below.
			if(ecuserLink == null) {
				throw new LinkException(new StringBuffer("ECUSER link ")
					.append(ecuserHost).append(" has not been defined").toString());
			}

			name = name.toUpperCase();
			StringBuffer elxBuf = new StringBuffer(4000);
			// The request is 20 characters: "FO", the name padded or cut to 10, "    00", then
			// segment "01". E.g. "print" gives "FOPRINT         0001".
			Message elxMsg = new Message(new StringBuffer("FO")
				.append((name + "          ").substring(0, 10))
				.append("    00")
				.append("01")
				.toString());

			// Ends only when status L or R returns, or when an error throws.
			for(int segm = 1; ; segm++) {
				Message reply = ecuserLink.sendTransaction("ECUSER.[!]", elxMsg);
				if(reply.getReplyCode() != '#') {
					throw new LinkException(reply.getData());
				}

				String replyData = reply.getData();
				// Reply layout: status at 20, a four-digit length at 21-24, data from 25. A
				// non-numeric length or a reply under 25 characters throws and is wrapped.
				int lrg = Integer.parseInt(replyData.substring(21, 25));
				int avail = replyData.length() - 25;
				// missing characters of a short segment are padded with blanks
				int missing = lrg - avail;
				// E.g. a length of 100 with 60 data characters appends those 60 plus 40 blanks.
				if(missing > 0) {
					lrg = avail;
				}
				elxBuf.append(replyData.substring(25, lrg + 25));
				for(int i = 0; i < missing; i++) {
					elxBuf.append(' ');
				}

				// Data is appended before the status is checked; for E, C and U it is discarded
				// with the exception.
				switch(replyData.charAt(20)) { // segment status
					case 'E':
						throw new LinkException(new StringBuffer("Form ")
							.append(name).append(" is stored with errors")
							.toString());

					case 'C':
						throw new LinkException(new StringBuffer("Form ")
							.append(name).append(" is cataloged").toString());

					case 'U':
						throw new LinkException(new StringBuffer("Form ")
							.append(name).append(" is not cataloged").toString());

					case 'F':
					case 'N':
						// add 1 to segment number and set it into elx msg
						char s1 = (char) ((segm + 1) / 10 + '0');
						char s2 = (char) ((segm + 1) % 10 + '0');
						elxMsg.setData(new StringBuffer(replyData.substring(0, 18))
							.append(s1).append(s2).toString());
						break;

					case 'L':
					case 'R':
						// L and R both end the form and return everything collected.
						return elxBuf.toString();

					default:
						char r = replyData.charAt(20);
						throw new LinkException(new StringBuffer("Invalid ECUSER reply code: ")
							.append(r).toString());
				}
			}
		} catch(RuntimeException x) {
			// This also catches LinkException, so inner errors arrive as the cause of this one.
			throw new LinkException(new StringBuffer("Could not load layout ")
				.append(name).append(" from ECUSER").toString(), x);
		}
	}

	/*
	 * Sets the link used to fetch ECUSER-based layouts; ignored unless it
	 * belongs to the ECUSER host of this manager.
	 */
	final void setLink(Transport ecuserLink) {
		// A rejected link leaves any earlier link in place. A URL-based manager never keeps one.
		if(ecuserHost != null && ecuserLink != null && ecuserHost.equals(ecuserLink.getName())) {
			this.ecuserLink = ecuserLink;
		}
	}

}
