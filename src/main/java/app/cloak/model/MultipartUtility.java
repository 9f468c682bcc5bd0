package app.cloak.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one multipart/form-data POST. The saved auth code (Utils.token) goes with every
 * request as the Authorization header, so the server knows the user.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private HttpURLConnection httpConn;
    private String charset;
    private OutputStream outputStream;
    private PrintWriter writer;

    /**
     * Opens the connection and starts the body. Fields and files are written as they are added.
     */
    public MultipartUtility(String requestURL, String charset, String userAgent) throws IOException {
        this.charset = charset;

        // The boundary must not occur in the body; a time stamp makes that very likely.
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        // This boundary must be the one written before every part.
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (userAgent != null && !userAgent.equals("")) {
            httpConn.setRequestProperty("User-Agent", userAgent);
        }
        // The token is sent exactly as saved, with no scheme prefix. A null or empty token sends
        // no header.
        if (Utils.token != null && !Utils.token.equals("")) {
            httpConn.setRequestProperty("Authorization", Utils.token);
        }
        // Getting the stream starts the request, so every header must be set before this line.
        outputStream = httpConn.getOutputStream();
        // Auto-flush only acts on println, printf and format, not on append, which is why each
        // method flushes itself.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * Adds a text field. A null value is written as the text "null".
     */
    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        // The value is written unescaped, so it must not contain the boundary line.
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Adds a file; its bytes are copied into the body as they are.
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // Guessed from the file name's extension; unknown types are sent as octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        writer.append("--").append(boundary).append(LINE_FEED);
        // The file name is written unescaped; a quote in it would end the header value early.
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(contentType).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The writer must be flushed before raw bytes go to outputStream. Otherwise the buffered
        // part headers would land after the file bytes.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            // Flushing sends the file bytes before the writer appends the closing line break.
            outputStream.flush();
        } finally {
            inputStream.close();
        }

        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the body and returns the reply's lines. Any status other than 200 throws.
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<String>();

        // Each part already ends with a line break, so the closing delimiter follows directly.
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing the writer closes the output stream and ends the request body; the response code
        // can only be read after that.
        writer.close();

        try {
            int status = httpConn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.add(line);
                    }
                } finally {
                    reader.close();
                }
            } else {
                // The error body is not read.
                throw new IOException("Server returned non-OK status: " + status);
            }
        } finally {
            // Disconnects on success and on error. After finish the object cannot send again.
            httpConn.disconnect();
        }
        return response;
    }
}
