/*
 * Downloads one URL on its own thread and reports progress through the FilesCheck object it is
 * given. The two-argument constructor parses the URL and sets STATUS_STARTING or STATUS_ERROR. run
 * then opens one connection only to read the content length and closes it, then opens a second and
 * reads the body one byte at a time until completed equals size. setStartThread flips the volatile
 * startThread flag, which the read loop polls to pause or resume. Every path through run with a
 * non-null URL ends by passing the object to saveToReport, and stopThread marks that run has
 * ended.
 */
package filescheck;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class FilesCheckConnection extends Thread {
    private FilesCheck filesCheck;
    
    /**
     * getStatusString matches on the literal values -1 to 5, so these numbers must stay in step
     * with its cases.
     */
    public static int STATUS_ERROR              = -1;
    public static int STATUS_NOSTARTED          = 0;
    public static int STATUS_DOWLOADING         = 1;
    public static int STATUS_DOWLOADING_FINISH  = 2;
    public static int STATUS_DOWLOADING_PAUSE   = 3;
    public static int STATUS_DELETED            = 4;
    public static int STATUS_STARTING           = 5;
    
    private String error = "";
    private int status = STATUS_NOSTARTED;
    private String fileName = "";
    private long size = 0;
    private long completed = 0;
    private byte percent = 0;
    private Date startTime;
    private Date endTime;
    private URL fileURL;
    
    /**
     * setStartThread writes this from another thread and the loop in run reads it, hence volatile;
     * run sets it to true before downloading, so a download begins without any call to
     * setStartThread.
     */
    private volatile boolean startThread;
    private volatile boolean stopThread;


    public FilesCheckConnection(FilesCheck filesCheck) {
        this.filesCheck = filesCheck;
    }

    public FilesCheckConnection(FilesCheck filesCheck, String fileURL) {
        this.filesCheck = filesCheck;
        try {
            this.fileURL    = new URL(fileURL);
            
            synchronized (filesCheck.statusBar) {
                filesCheck.statusBar.setText("Adding URL successful");
                status = STATUS_STARTING;
            }
        } catch (Exception e) {
            synchronized (filesCheck.statusBar) {
                filesCheck.statusBar.setText("Error adding URL:" + e);
            }
            status = STATUS_ERROR;
            error  = "" + e;

            // With a bad URL, fileURL stays null and run will only set stopThread, so the row is
            // refreshed here instead.
            filesCheck.updadeInfo(this);
        }
    }


    public void run() {
        if (fileURL != null) {
            filesCheck.updadeInfo(this);

            startThread = true;

            try {
                URLConnection connection = fileURL.openConnection();

                fileName = fileURL.getFile();
                // getContentLength gives -1 when the server sends no length; the check after the
                // second connection opens turns that into an error.
                size = connection.getContentLength();
                startTime = new Date();
                
                synchronized (filesCheck.statusBar) {
                    filesCheck.statusBar.setText(startTime.toString());
                }
                
                filesCheck.updadeInfo(this);
                // Releases the first connection once its length is read.
                connection.getInputStream().close();
            } catch (Exception e) {
                status = STATUS_ERROR;
                error  = "" + e;

                filesCheck.saveToReport(this);
                stopThread = true;
                return;
            }
            
            InputStream in = null;
            try {
                in = fileURL.openConnection().getInputStream();
                status = STATUS_DOWLOADING;

                // A size of 0 passes this check, skips the loop and finishes at once, so the
                // percent division never divides by zero.
                if (size < 0) {
                    in.close();
                    throw new IOException("Unknown content length: " + size);
                }
                int chars_read = 0;

                filesCheck.updadeInfo(this);

                Date now = new Date();
                long lastUpdate = now.getTime();

                while(completed != size) {
                    // wait here while the download is paused
                    synchronized (this) {
                        // The wait times out every 100 ms and re-checks the flag, so a resume
                        // takes effect within about that long without any notify.
                        while (!startThread) {
                            this.wait (100);
                        }
                    }

                    chars_read = in.read();
                    if (chars_read == -1) {
                        in.close();
                        throw new EOFException("Stream ended after " + completed + " of " + size + " bytes");
                    }
                    completed++;
                    // For example, 512 of 2048 bytes gives 51200 / 2048 = 25.
                    percent = (byte) (completed * 100 / size);
                    
                    // Refreshes the row at most four times a second.
                    now = new Date();
                    if (now.getTime() > lastUpdate + 250) {
                        lastUpdate = now.getTime();
                        filesCheck.updadeInfo(this);
                    }
                }
                in.close();

                endTime = new Date();

                status = STATUS_DOWLOADING_FINISH;
                // The row is refreshed once more before the report, so it shows the finished state
                // even if the last byte arrived within 250 ms of the previous update.
                filesCheck.updadeInfo(this);
                filesCheck.saveToReport(this);
            } catch (Exception e) {
                status = STATUS_ERROR;
                error  = "" + e;
                try {
                    // in is still null when opening the second connection failed.
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException closeError) {
                    // the first error is the one reported
                }

                filesCheck.saveToReport(this);
            }
        }
        // Also reached when fileURL is null; the early return above sets the flag itself.
        stopThread = true;
    }


    public int getStatus() {
        return status;
    }

    public String getStatusString() {
        switch (getStatus()) {
            case  -1: return "STATUS_ERROR";
            case   0: return "STATUS_NOSTARTED";
            case   1: return "STATUS_DOWLOADING";
            case   2: return "STATUS_DOWLOADING_FINISH";
            case   3: return "STATUS_DOWLOADING_PAUSE";
            case   4: return "STATUS_DELETED";
            case   5: return "STATUS_STARTING";
        }
        // Any value outside -1 to 5 also reads as STATUS_STARTING.
        return "STATUS_STARTING";
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public long getSize() {
        return size;
    }
    
    public long getCopmleted() {
        return completed;
    }
    
    public byte getPercent() {
        return percent;
    }
    
    public Date getStartTime() {
        return startTime;
    }
    
    public Date getEndDate() {
        return endTime;
    }
    
    public String getFileURL() {
        return fileURL.toExternalForm();
    }
    
    public String getError() {
        return error;
    }
    
    /**
     * The download thread runs at minimum priority after a resume and at normal priority while paused.
     */
    public void setStartThread(boolean start) {
        // The read loop checks this flag before each byte, so a pause takes hold only after the
        // current read returns, while status changes at once.
        startThread = start;
        
        if (start) {
            status = STATUS_DOWLOADING;
            
            setPriority(Thread.MIN_PRIORITY);
        } else {
            status = STATUS_DOWLOADING_PAUSE;
            
            setPriority(Thread.NORM_PRIORITY);
        }
        filesCheck.updadeInfo(this);
    }
    
    public boolean isStartThread() {
        return startThread;
    }
    
    public boolean isStopThread() {
        return stopThread;
    }
}
