package com.lanbetra.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/** A LogFile servlet 
  * <p>Use it for track usage of your site. You put an image like<p> <BR><code>&lt;img src="..." height="1" width="1"&gt;</code><p>pointing to this servlet into the page which you want log.<br>
  * <p><strong>You can specify LOG parameter in web.xml</strong>
  * <p><strong>You can specify LOG parameter in URL call!</strong> (a file inside the web application)
  * <br>If LOG is a directory, a separate file is written there for every day.
  * <br><strong>Caution! Directory must have "write" permission</strong>
  */
public class LogServlet extends HttpServlet {
    private static Object forLock = new Object();
    private static java.util.Hashtable locks;
    private final static int HOW_LONG = 6;

    private final static int MAX_BUF = 100;
    private final static String VERSION = "LogServlet ver. 1.7";
    private final static String CPR = "(c) Example Vendor mailto:info@vendor.example ";
    private final static String LOG = "log";

    private static String NEWLINE = "\n";
    private static String separator;
    private ServletContext context;

    private final static String DELIMETER = "\t";

    public void init(ServletConfig config) throws ServletException {
     super.init(config);
     context = config.getServletContext();
     locks = new Hashtable();
     NEWLINE = System.getProperty("line.separator");
     separator = System.getProperty("file.separator");
     System.out.println(CPR + VERSION);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
      
      // An unknown length is reported as -1 and passes; oversized bodies get an error page and no
      // log line.
      if (req.getContentLength () > 12288){ // more than 12k
        res.setContentType("text/html");
        ServletOutputStream out = res.getOutputStream();
        out.println("<html><head><title>Too big</title></head>");
        out.println("<body><h1>Error - content length &gt;12k not ");
        out.println("</h1></body></html>");
      }else
           doGet(req, res); // else process - log a text
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
      String file = "";

     String s = HttpUtils.getRequestURL(req).toString();
     String id;

     int i = s.indexOf("?");
     
     if (i > 0){

     id = s.substring(0, i);
     }

     // Is the LOG init parameter set?
     if ((file = getInitParameter(LOG)) == null)
       file = req.getQueryString(); // if not, use the query string

    // With no init parameter and no query string nothing is logged, but the image response is
    // still sent.
    if (file != null){
     // For a query of "log=a.txt&x=1" this yields "a.txt"; without "log=" the whole query string
     // is used as the name.
     String log = getFromQuery(file, "log=");
     if (log.length() == 0) log = file;

     // a file named in the URL must stay inside the web application's root
     if (getInitParameter(LOG) != null || (lookupFile(log).getCanonicalPath() + separator)
         .startsWith(new File(context.getRealPath("/")).getCanonicalPath() + separator))
       writeLog(req, log);
    }

     // Disabling caching makes the browser fetch the image on every page view, so each view is
     // logged.
     res.setHeader("Pragma","no-cache"); 
     res.setHeader("Cache-Control","no-cache"); 
     res.setDateHeader("Expires", 0); 

    res.setContentType("image/jpg");
     OutputStream out;

      out = res.getOutputStream();
      
     out.write(0xff);
     out.flush();
     out.close();
    }
    
    private void writeLog(HttpServletRequest req, String file){
      
      String caddr = req.getRemoteAddr();
      String time = ("" + new java.util.Date());
      String type = req.getProtocol();
      String url = req.getRequestURI();
      String agent = req.getHeader("User-Agent");
     String ref = req.getHeader("Referer");
   String charset = req.getHeader("Accept-Charset");
   String encode = req.getHeader("Accept-Encoding");
   String lang = req.getHeader("Accept-Language");
     
     // Missing values become "-" so every line keeps its nine tab-separated fields.
     if (caddr == null) caddr = "-";
     if (type == null) type = "-";
     if (agent == null) agent = "-";
     if (ref == null) ref = "-";
    if (charset == null) charset = "-";
    if (encode == null) encode = "-";
    if (lang == null) lang = "-";
     
     // make the log line
     String line = caddr + DELIMETER + time + DELIMETER + url + DELIMETER
     + type + DELIMETER + agent + DELIMETER + ref + DELIMETER + 
     charset + DELIMETER + encode + DELIMETER + lang + NEWLINE;

     File tmp = lookupFile(file);
     
     // A directory gets one file per day, named day, month, four-digit year and ".txt".
     if (tmp != null && tmp.isDirectory()){
     // change a directory with a file depending on a date
      file = file + separator + getFileName();
     }

      // Requests naming the same path string share one lock, so their appends to that file do not
      // interleave within this servlet.
      synchronized(getLock(file)){
      FileOutputStream out;

      try{
       // Opened in append mode; a write failure is ignored and the client still gets its response.
       out = new FileOutputStream(lookupFile(file).getPath(), true);
       out.write(line.getBytes());
       out.close();
      }catch(IOException ioex){}
     }
    }

    /**
     * Give info about this servlet.
     */
    public String getServletInfo() {
        return "A LogFile servlet " + VERSION;
    }

    private String getFileName(){
    final java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("ddMMyyyy");
    return f.format(new java.util.Date()) + ".txt";
    }
    
    /**
     * Entries are never removed, so the map grows by one lock per distinct path, which for a
     * directory is one per daily file name.
     */
    private Object getLock(String s){
    Object obj = null;
    
    synchronized(forLock){
      obj = locks.get(s);
      if (obj == null){
        locks.put(s, new Object());
      }
    }
    // Hashtable reads are synchronized and the entry stays put, so this read returns the object
    // stored under the lock.
    if (obj == null) obj = locks.get(s);
    
    return obj;
    }
    
    private String getFromQuery(String s, String key){
    // The value runs up to the next "&" or the end; a missing key gives "".
    if (s == null)return "";
    int i = s.indexOf(key);
    if (i < 0) return "";
    s = s.substring(i + key.length());
    i = s.indexOf("&");
    if (i < 0) return s;
    return s.substring(0, i);
    }
    
    private File lookupFile(String s){
     File f = new File(s);
     // Relative names are resolved against the web application's root directory.
     if (f.isAbsolute()) return f;
     s = context.getRealPath("/");
     return new File(s, f.getPath());
   }
}
