/*
 * Turns a task's output into a complete HTTP/1.1 response as bytes. It reads charset, body,
 * content type and response code from the task through TaskKeys, so these must be stored on the
 * task before write is called. The class has only static members.
 */
package com.inmobi.adserve.creativetool.helper;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.inmobi.adserve.adoutput.adapters.TaskKeys;
import com.inmobi.phoenix.core.Task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class AdResponseWriter {

  private AdResponseWriter() {

  }
  
  /**
   * Reason phrases for the status line, keyed by response code. Only these six codes are listed.
   */
  private static final ImmutableMap<Integer, String> codeName = ImmutableMap.<Integer, String> builder().put(200, "OK")
      .put(204, "No Content").put(301, "Moved Permanently").put(302, "Found").put(400, "Bad Request")
      .put(404, "Not Found").build();
  
  public static byte[] write(final Task task, final TaskKeys taskKeys) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final Charset outputCharset = (Charset) task.getGarbage(taskKeys.getOutputCharsetKey());
    final byte[] outputResponseBytes = (byte[]) task.getGarbage(taskKeys.getOutputBytesKey());
    final String contentType = (String)task.getGarbage(taskKeys.getOutputContentTypeKey());
    final Integer responseCode = (Integer) task.getGarbage(taskKeys.getResponseCodeKey());
    final List<String> headerLines = new ArrayList<String>();
    headerLines.add("HTTP/1.1 " + responseCode + " " + codeName.get(responseCode));
    // A fixed string, so the same task always yields identical bytes.
    headerLines.add("Date: Sat, 02 Mar 2013 05:33:28 GMT");
    headerLines.add("Expires: -1");
    headerLines.add("Cache-Control: no-cache,no-store,must-revalidate");
    headerLines.add("Pragma: no-cache");
    // Content-Type is written only when a type is stored, and the charset is only ever appended to
    // it. For example, text/html with UTF-8 gives "Content-Type: text/html; charset=UTF-8".
    if (contentType != null) {
      String s = "Content-Type: " + contentType; 
      if (outputCharset != null) {
          s += "; charset=" + outputCharset.toString();
      }
      headerLines.add(s);
    }
    // Counts body bytes, not characters. The header is left out when there is no body.
    if (outputResponseBytes != null) {
      headerLines.add("Content-Length: " + outputResponseBytes.length);
    }
    // The empty entry becomes the bare CRLF that ends the header block.
    headerLines.add("");
    
    for (final String headerLine : headerLines) {
      out.write((headerLine + "\r\n").getBytes(Charsets.US_ASCII));
    }
    if (outputResponseBytes != null) {
      out.write(outputResponseBytes);
    }
    return out.toByteArray();
  }
  
}
