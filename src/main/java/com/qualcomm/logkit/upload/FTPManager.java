/*
 * Uploads local files to an FTP server over raw sockets, with resume support and a progress
 * notification. A caller sets the server, and optionally the port and total size, then calls
 * initConnect, login, setTypeBinary, putFile for each file, and quit. Every command goes through
 * executeCommandForResult, which writes one line on the control socket and has getReply parse the
 * answer into the shared retCode and retText that checkReply and the callers read. putFile opens a
 * passive data connection through initPut, which sends SIZE and REST so that the iMarker bytes
 * already on the server are skipped.
 */
package com.qualcomm.logkit.upload;

import android.content.Context;
import android.util.Log;

import com.qualcomm.logkit.utils.UtilsNotification;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

public class FTPManager {
    /**
     * Host for both the control connection and the data connection; setServer must run before
     * initConnect.
     */
    private InetAddress ftpServer;
    // Reply
    private String retCode;
    private String retText;
    private Context mContext;

    /**
     * Non-null while connected; initConnect refuses to open a second connection.
     */
    protected Socket controlSocket = null;
    /**
     * Passive-mode data connection, set by initPut and closed and cleared after each transfer or
     * failed setup.
     */
    protected Socket acceptedSocket = null;
    protected Writer writer = null;
    protected BufferedReader reader = null;

    public FTPManager(Context context) {
        mContext = context;
    }

    public void setServer(String server) throws IOException {
        ftpServer = InetAddress.getByName(server);
    }

    public void setControlPort(int controlPort) throws IOException {
        mControlPort = controlPort;
    }

    /**
     * Denominator of the upload percentage. putFile counts on from the sizeUploaded it is given,
     * so several files can share one progress bar whose total is set here.
     */
    public void setSizeTotal(long sizeTotal) {
        mSizeTotal = sizeTotal;
    }

    public void setTypeBinary() throws IOException, Exception {
        // TYPE command
        String[] ftpRetCode = {"200"};
        executeCommandForResult("TYPE I", ftpRetCode);
    }

    public void initConnect() throws IOException, Exception {
        if (controlSocket != null) {
            throw new Exception("the connection before not release!");
        }

        controlSocket = new Socket(ftpServer, mControlPort);
        // Reads on the control connection give up after 5 seconds, so a silent server ends in an
        // exception rather than a hang.
        controlSocket.setSoTimeout(5000);
        InputStream controlInput = controlSocket.getInputStream();
        reader = new BufferedReader(new InputStreamReader(controlInput, mEncoding));
        OutputStream controlOutput = controlSocket.getOutputStream();
        writer = new OutputStreamWriter(controlOutput, mEncoding);

        // The server speaks first, and only a 220 greeting counts as ready.
        getReply();
        if (!retCode.equals("220")) {
            throw new Exception(retCode + ": " + retText);
        }
    }

    public void login(String user, String pass) throws IOException,
            Exception {
        // After USER, 230 means no password is needed and 331 asks for one; after PASS, 230, 202
        // and 332 are accepted.
        String[] retUserCodes = {"230", "331"};

        String[] retPwdCodes = {"230", "202", "332"};
        logd("USER: " + user);
        executeCommandForResult("USER " + user, retUserCodes);
        if (!retCode.equals("230")) {
            logd("PASS ****");
            executeCommandForResult("PASS " + pass, retPwdCodes);
        }
    }

    private void getReply() throws IOException {
        int returnCode = -1;
        StringBuffer returnText = new StringBuffer("");
        boolean needMore = true;
        boolean mFirstLine = true;
        do {
            String line = reader.readLine();
            if (line != null) {
                if (line.length() >= 3) {
                    try {
                        int checkCode = Integer.parseInt(line.substring(0, 3));
                        if (mFirstLine) {
                            returnText.append(line.substring(4));
                            if (line.charAt(3) == '-') {
                                // multi-line reply: the first line is already recorded
                                mFirstLine = false;
                                returnCode = checkCode;
                                continue;
                            }
                            needMore = false;
                            returnCode = checkCode;
                        }
                        if (!mFirstLine) {
                            // Inside a multi-line reply, a line with another code or without the
                            // space is kept as text and reading continues.
                            if ((checkCode == returnCode) && (line.charAt(3) == ' ')) {
                                returnText.append(line.substring(3));
                                needMore = false;
                            } else {
                                returnText.append(" " + line);
                            }
                        }
                    } catch (NumberFormatException ignored) {
                        // Lines without a numeric prefix are kept only once a reply code has been
                        // seen; before that they are dropped.
                        if (returnCode != -1) {
                            returnText.append(" " + line);
                        }
                    }
                } else if (line.length() > 0 && line.length() < 3) {
                    // Lines of one or two characters are kept only inside a multi-line reply.
                    if (!mFirstLine) {
                        returnText.append(" " + line);
                    }
                }
            } else {
                throw new IOException("Connection closed by server");
            }
        } while (needMore);
        retCode = Integer.toString(returnCode);
        retText = returnText.toString();
    }

    /**
     * Throws with code:text unless the last reply code is one of the allowed ones.
     */
    private void checkReply(String[] checkCodes) throws Exception {
        int i;
        for (i = 0; i < checkCodes.length; i++) {
            if (retCode.equals(checkCodes[i])) {
                return;
            }
        }

        throw new Exception(retCode + ":" + retText);
    }

    private void executeCommandForResult(String command, String[] replyCode) throws IOException,
            Exception {
        // FTP commands end with CRLF; the flush sends the command before getReply blocks on the
        // answer.
        writer.write(command + "\r\n");
        writer.flush();
        logd(command.startsWith("PASS ") ? "PASS ****" : command);
        getReply();
        logd(replyCode + ": " + retText);
        // A null list, which quit passes, accepts any reply.
        if (replyCode != null) {
            checkReply(replyCode);
        }
    }

    public void putFile(String localFile, String remoteFile, long sizeUploaded)
            throws IOException, Exception {
        InputStream input = new FileInputStream(localFile);
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        IOException saveEx = null;

        try {
            bis = new BufferedInputStream(input);
            int size = transferBufferSize;
            byte[] buffer = new byte[size];
            // Reset before initPut so that a failed SIZE leaves the resume offset at 0 rather than
            // at a value from an earlier file.
            iMarker = 0;

            logd("Ftp initPut");
            initPut(remoteFile);
            // resume after the part already present on the server
            if (iMarker > 0) {
                // With 300 bytes already on the server, for example, progress starts 300 higher
                // and the first 300 local bytes are skipped, so only the rest is sent.
                sizeUploaded += iMarker;
                bis.skip(iMarker);
            }
            OutputStream dataOutput = new DataOutputStream(acceptedSocket.getOutputStream());
            bos = new BufferedOutputStream(dataOutput, size * 2);
            int marker = 0;
            while ((marker = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, marker);
                sizeUploaded += marker;
                // Percentage of mSizeTotal: with a total of 1000, 400 bytes counted before and a
                // chunk of 100, progress is 500*100/1000 = 50.
                int progress = (int) ((100 * sizeUploaded) / (mSizeTotal));
                UtilsNotification.sendNotification(mContext, 18,
                        android.R.drawable.stat_sys_upload,
                        "Upload", "Uploading...", progress, true);

            }
        } catch (Exception e) {
            // Failures while sending are only logged, so the outcome rests on the reply check in
            // finally.
            logd(e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ioex) {
                    saveEx = ioex;
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ioex) {
                    saveEx = ioex;
                }
            }

            // Closing the data connection marks the end of the file for the server, which only
            // then sends the completion reply read below.
            try {
                if (acceptedSocket != null) {
                    acceptedSocket.close();
                    acceptedSocket = null;
                }
            } catch (IOException ioe) {
                saveEx = ioe;
            }

            // Any of 225, 226 or 250 confirms the transfer; a close failure saved above is thrown
            // only after that check passes.
            String[] retCode = {"225", "226", "250"};
            getReply();
            checkReply(retCode);
            if (saveEx != null) {
                throw saveEx;
            }
        }
    }

    private void enterPasvMode() throws IOException, Exception {
        String[] pasvRetCode = {"227"};

        executeCommandForResult("PASV", pasvRetCode);
    }

    private void storeFile(String file) throws IOException, Exception {
        String cmdStr = "STOR ";
        // A reply of 125 or 150 means the server opened the transfer; STOR comes after REST, so
        // the restart offset applies to it.
        String[] storRetCode = {"125", "150"};
        executeCommandForResult(cmdStr + file, storRetCode);
    }

    private void initPut(String fileName) throws IOException, Exception {
        boolean isExcetpionFlag = false;
        IOException ioEx = null;
        Exception otherEx = null;

        try {
            enterPasvMode();
            // Finds the comma list in the PASV text, for example Entering Passive Mode
            // (192,168,1,2,19,137) gives 192,168,1,2,19,137.
            int startParen = retText.indexOf('(');
            int endParen = retText.indexOf(')');
            if (startParen < 0 && endParen < 0) {
                // Without parentheses, the list runs from just past the one character after the
                // last MODE to the end of the text.
                startParen = retText.toUpperCase().lastIndexOf("MODE") + 4;
                endParen = retText.length();
            }

            String address = retText.substring(startParen + 1, endParen);

            int[] addr = new int[6];
            int i = 0;

            StringTokenizer st = new StringTokenizer(address, ",");
            // Exactly six integers are needed: a missing token, a seventh token or a non-number
            // each throw inside the try and become the Not expected PASV reply exception.
            for (; st.hasMoreElements() || i < 6; i++) {
                try {
                    addr[i] = Integer.parseInt(st.nextToken());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new Exception("Not expected PASV reply: " + retText);
                }
            }
            if (i < 6) {
                throw new Exception("Not expected PASV reply: " + retText);
            }
            int firstValue = addr[4];
            int secondValue = addr[5];
            String serverip = addr[0] + "." + addr[1] + "." + addr[2] + "." + addr[3];
            // The port is p1*256+p2, so 19,137 gives 4864+137 = 5001.
            int port = (firstValue << 8) + secondValue;
            logd(serverip + " " + port);
            // the data connection goes to the host of the control connection
            acceptedSocket = new Socket(ftpServer, port);
            acceptedSocket.setSoTimeout(1000);

            // Resumes at the remote size when SIZE succeeds, and otherwise restarts at offset 0.
            if (remoteFileExisted(fileName)) {
                logd("remoteFileExisted: " + iMarker);
                reStart(iMarker);
            } else {
                reStart(0);
            }
            storeFile(fileName);
        } catch (IOException e) {
            isExcetpionFlag = true;
            ioEx = e;
        } catch (Exception e) {
            isExcetpionFlag = true;
            otherEx = e;
        } finally {
            // On any failure the half-open data connection is closed and cleared before the caught
            // exception is rethrown, an IOException taking precedence.
            if (isExcetpionFlag) {
                if (acceptedSocket != null) {
                    acceptedSocket.close();
                }
                acceptedSocket = null;
            }
        }

        if (isExcetpionFlag) {
            if (ioEx != null) {
                throw ioEx;
            } else if (otherEx != null) {
                throw otherEx;
            }
        }
    }

    private void reStart(long markerValue) throws IOException, Exception {
        String[] restRetCode = {"350"};
        executeCommandForResult("REST " + markerValue, restRetCode);
    }

    /**
     * Sends SIZE and, on a 213 reply, parses the reply text into iMarker. A rejected command or
     * non-numeric text returns false and leaves iMarker unchanged.
     */
    private boolean remoteFileExisted(String fileName) {
        boolean flag = true;
        String cmd = "SIZE ";
        String[] ftpRetCode = {"213"};

        try {
            executeCommandForResult(cmd + fileName, ftpRetCode);
            try {
                iMarker = Long.parseLong(retText);
            } catch (NumberFormatException nfe) {
                logd(nfe);
                flag = false;
            }
        } catch (Exception ex) {
            logd(ex);
            flag = false;
        }
        return flag;
    }

    /**
     * Sends QUIT only while connected, then closes writer, reader and socket, each in its own try
     * so that every close is attempted. The last failure is thrown at the end, and the socket
     * field is cleared only after a successful close.
     */
    public void quit() throws Exception {
        Exception saveEx = null;

        if (controlSocket != null) {
            try {
                executeCommandForResult("QUIT", null);
            } catch (Exception ex) {
                saveEx = ex;
            }
        }
        try {
            logd("write close");
            writer.close();
        } catch (IOException ioex) {
            saveEx = ioex;
        }
        try {
            logd("reader close");
            reader.close();
        } catch (IOException ioex) {
            saveEx = ioex;
        }
        try {
            logd("controlSocket close");
            controlSocket.close();
            controlSocket = null;
        } catch (IOException ioex) {
            saveEx = ioex;
        }
        if (saveEx != null) {
            throw saveEx;
        }
    }

    /**
     * Byte count already on the server: putFile skips that many local bytes and initPut sends it
     * with REST.
     */
    private long iMarker = 0;
    private long mSizeTotal = 0;
    private int mControlPort = 21;
    private String mEncoding = "US-ASCII";
    private int transferBufferSize = 16384;

    /**
     * Prefixes the message with the method name at index 3 of the stack trace, which on Android is
     * the caller of logd.
     */
    private static void logd(Object s) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        s = "[" + mMethodName + "] " + s;
        Log.d("FTPManager", s + "");
    }
}
