package unnamed;

/**
 * Represents an HTTP response that can be sent to a client.
 * <p>
 * Call <code>setStatus</code> to set the status line; error codes also
 * get a generated HTML body. To create a regular (non-error) response you
 * need to set the body. This can be done via the <code>setBodyText(..)</code>
 * method inherited from HttpMessage.
 *
 */
public class HttpResponse extends HttpMessage {

	String statusLine;
	int statusCode;

	/**
	 * Sets the status of this response.
	 * <p>
	 * Every code except 200 and 501 also gets an HTML error page as body.
	 *
	 * @param code the HTTP status code
	 */
    public void setStatus(final int code) {

		final boolean s = HttpMessage.debugFlag;
		statusCode = code;
		// The reason phrase is appended below, and the line ends with CRLF as HTTP requires, e.g.
		// "HTTP/1.1 404 Not Found\r\n".
		statusLine = "HTTP/1.1 " + code + " ";
		// Any code not listed below keeps an empty reason phrase, e.g. "HTTP/1.1 418 \r\n".
		String advice = "";

		switch (code) {

			case 200:
				advice = "OK";
				if (!s) break;

			case 301:
				advice = "Moved Permanently";
				if (!s) break;

			case 304:
				advice = "Not Modified";
				if (!s) break;

			case 400:
				advice = "Bad Request";
				if (!s) break;

			case 403:
				advice = "Forbidden";
				if (!s) break;

			case 404:
				advice = "Not Found";
				if (!s) break;

            case 500:
				advice = "Internal Server Error";
				if (!s) break;

			case 501:
				advice = "Not Implemented";
		}

		statusLine += advice + "\r\n";

		// Replaces the body set by an earlier setBodyText call, so the body must be set after
		// setStatus for any code other than 200 and 501.
		if (code != 200) {
			if (code != 501) {
				buildErrorPage(code, advice);
			}
		}
	}

	/**
	 * Returns the status code of this response.
	 * @return the ordinal value of the current status
	 */
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String headersText() {
		return statusLine + super.headersText();
	}

	/**
	 * Generates a text/html message according to the status code.
	 *
	 * @param code the ordinal value of the response status
	 * @param advice a text tring describing the status
	 */
	public void buildErrorPage(final int code, final String advice) {

		// The advice is inserted without HTML escaping; this is harmless only because it always
		// comes from the fixed phrases above.
		final StringBuilder b = new StringBuilder()
		 .append("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\n")
		 .append("<html><head>\n")
		 .append("<title>").append(code).append(" ").append(advice).append("</title>")
		 .append("</head><body>\n")
		 .append("<h1>").append(advice).append("</h1>\n")
		 .append("</body></html>");

		setBodyText(b.toString());
	}

}
