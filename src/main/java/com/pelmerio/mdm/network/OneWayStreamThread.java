/*
 * Copies bytes one way from an input stream to an output stream as a Runnable, reading up to 1024
 * bytes at a time until end of stream, a read timeout, a data limit or an error ends the loop in
 * run. For a bypassed connection, the first chunk is checked for an authentication-required reply
 * and, on the client side, its request line may be rewritten before it is forwarded. An optional
 * byte limit truncates the stream, and an optional accumulator holds bytes until it is full.
 * However run exits, its finally block calls closeStream, which notifies the HttpProxyThread
 * callback once and closes both streams and both sockets.
 */
package com.pelmerio.mdm.network;

import com.pelmerio.mdm.backoffice.LLog;
import com.pelmerio.mdm.backoffice.LLog.Level;
import com.pelmerio.mdm.backoffice.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

final public class OneWayStreamThread implements Runnable {
      /**
       * Bytes still allowed to be forwarded; -1 means no limit, and reaching 0 ends the copy loop.
       */
      public int _dataLimit;

      public final String _hostAndIp;
      public final InetAddress _serverIp;
      final public String _url;

      public final BufferedInputStream _inStream;
      public final BufferedOutputStream _outStream;
      public final boolean _accumulate;
      public final ByteBuffer _accumulator;
      public final Socket _inSocket;
      public final Socket _outSocket;
      /**
       * Receives connectionClosedCallback from closeStream; when null, no callback is made.
       */
      public final HttpProxyThread _connectionClosed;
      /**
       * Number of leading bytes written straight through before accumulation starts, counted down
       * as chunks pass.
       */
      public int _accumulateStartupDelay;
      /**
       * Bytes read from the input, counted before any request-line rewrite or data limit, and
       * passed to the callback.
       */
      public int _totalData;
      /**
       * When true, the first chunk read is inspected for an authentication-required reply and may
       * be rewritten.
       */
      public final boolean _isBypassed;
      public final boolean _clientSide;
      /**
       * Volatile because closeStream may set it from another thread; the copy loop checks it
       * before each read.
       */
      public volatile boolean streamThreadClosed = false;
      /**
       * True only when the loop ended on end of stream or a read timeout; passed to the callback.
       */
      public boolean closedFromRead = false;
      /**
       * Guards closeStream so the callback and the closes run once even if several threads call
       * it.
       */
      private final AtomicBoolean closeStreamDone = new AtomicBoolean(false);

      /**
       * Starts with no data limit (-1), no accumulator and accumulation off, so each chunk is
       * written as soon as it is read unless _dataLimit is set afterwards.
       */
      public OneWayStreamThread(BufferedInputStream in, BufferedOutputStream out, Socket inS, Socket outS, String hostAndIp, String url, boolean clientSide, boolean isBypassed, InetAddress serverIp, HttpProxyThread connectionClosedObject) {
         this._accumulate = false;
         this._accumulateStartupDelay = 0;
         this._inStream = in;
         this._outStream = out;
         this._hostAndIp = hostAndIp;
         this._url = url;
         this._dataLimit = -1;
         this._clientSide = clientSide;
         this._inSocket = inS;
         this._outSocket = outS;
         this._accumulator = null;
         this._isBypassed = isBypassed;
         this._connectionClosed = connectionClosedObject;
         this._serverIp = serverIp;
         this._totalData = 0;
      }

      /**
       * Setting streamThreadClosed before the once-only check makes the loop stop at its next
       * check on every call, while only the first caller notifies and closes.
       */
      public final void closeStream() {
         this.streamThreadClosed = true;
         if (!this.closeStreamDone.compareAndSet(false, true)) {
            return;
         }

         try {
            if (LLog.ShouldLog(LLog.Level.Debug)) {
               LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Closing connection (" + (this._clientSide ? "client" : "server") + ") for " + this._hostAndIp + " and url " + this._url);
            }

            // If the callback throws, the error is logged and the streams and sockets are still closed.
            if (this._connectionClosed != null) {
               this._connectionClosed.connectionClosedCallback(this._clientSide, this._totalData, this._serverIp, this._hostAndIp, this._url, this.closedFromRead);
            }
         } catch (Exception e) {
            if (LLog.ShouldLog(LLog.Level.Error)) {
               LLog.E(LLog.GetLogCategory("HttpProxyForwarder"), "Error while closing connection to " + (this._clientSide ? "client" : "server") + ". Failed to write data for " + this._hostAndIp + ". Error=" + e.toString());
            }
         }

         // Each close has its own try, so a failure on one stream or socket does not skip the
         // others.
         try {
            this._outStream.close();
         } catch (Exception ignored) {
         }

         try {
            this._inStream.close();
         } catch (Exception ignored) {
         }

         try {
            this._inSocket.close();
         } catch (Exception ignored) {
         }

         try {
            this._outSocket.close();
         } catch (Exception ignored) {
         }

      }

      /**
       * Any exception other than a read timeout leaves the loop through the outer catch, which
       * tries to flush accumulated bytes and logs before closeStream runs.
       */
      @Override
      public final void run() {

         int readSize;
         int sendSize;
         try {
            boolean firstChunk = true;
            byte[] buf = new byte[1024];
            int readLimit;
            // With an accumulator that has less room than the buffer, the first read is capped at
            // its free space; e.g. 300 bytes free gives readLimit 300, so a full read still fits.
            if(this._accumulator != null && this._accumulator.remaining() < buf.length) {
               readLimit = this._accumulator.remaining();
            } else {
               readLimit = buf.length;
            }

            while (!this.streamThreadClosed) {
               if (LLog.ShouldLog(LLog.Level.Debug)) {
                  LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Trying to read " + (this._clientSide ? "from client" : "from server") + " data for " + this._hostAndIp + " and url " + this._url
                          + " of max len " + readLimit);
               }

               try {
                  // Blocks until at least one byte arrives, the stream ends (-1), or the socket's
                  // read timeout expires if one is set.
                  readSize = this._inStream.read(buf, 0, readLimit);
                  if (LLog.ShouldLog(LLog.Level.Verbose)) {
                     LLog.V(LLog.GetLogCategory("HttpProxyForwarder"),
                             "Read from stream " + readSize + " bytes " + (this._clientSide ? "from client" : "from server") + " for " + this._hostAndIp + " and url " + this._url + " with data:" + new String(buf, 0, 1024, StandardCharsets.UTF_8));
                  }
               } catch (SocketTimeoutException e) {
                  if (LLog.ShouldLog(LLog.Level.Verbose)) {
                     LLog.V(LLog.GetLogCategory(), "Timeout reached while reading for socket for connection " + (this._clientSide ? "from client" : "from server") + " for " + this._hostAndIp + " and url " + this._url);
                  }

                  // A timeout counts as an ordinary end of input: closedFromRead is set and the
                  // loop exits without an error log.
                  this.closedFromRead = true;
                  break;
               }

               if (readSize < 0) {
                  if (LLog.ShouldLog(LLog.Level.Debug)) {
                     LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Failed to read (" + readSize + ") from input stream " + (this._clientSide ? "from client" : "from server") + " for " + this._hostAndIp + " and url " + this._url);
                  }

                  this.closedFromRead = true;
                  break;
               }

               // Counted from readSize before the rewrite below can change it, so the total
               // reflects bytes actually read.
               this._totalData += readSize;

               sendSize = readSize;

               if (LLog.ShouldLog(LLog.Level.Debug)) {
                  LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Receiving " + (this._clientSide ? "from client" : "from server") + " data for " + this._hostAndIp + " and url " + this._url + " of len "
                          + sendSize);
               }

               if (LLog.ShouldLog(LLog.Level.Verbose)) {
                  LLog.V(LLog.GetLogCategory("HttpProxyForwarder"), (new String(buf, 0, readSize)).replace("\r\n", "\n"));
               }

               // Only the first chunk is inspected; if the request line is split across reads it
               // is forwarded unchanged, because firstChunk is cleared after one iteration.
               if (_isBypassed && firstChunk) {

                  // ISO-8859-1 maps each byte to one char, so indexes found in this string are
                  // also byte offsets into buf.
                  String stringTag = new String(buf, 0, readSize, StandardCharsets.ISO_8859_1);

                  // On an authentication-required reply, the loop breaks without forwarding this
                  // chunk and without setting closedFromRead.
                  if (Utils.isResponseAuthRequired(stringTag)) {
                     if (LLog.ShouldLog(LLog.Level.Warning))
                        LLog.W(LLog.GetLogCategory("HttpProxyForwarder"), "Proxy authentication stage 2 failed. Closing connection for " + _hostAndIp);
                     break;
                  } else if (_clientSide) {
                     try {

                        // Assumes a CRLF line end; when none is found, a bare LF is tried and the
                        // end-of-line length drops to 1.
                        int endOfLineSize = 2;

                        // Look for the end of the first line
                        int ix = stringTag.indexOf("\r\n");
                        if (ix < 0) {
                           ix = stringTag.indexOf("\n");
                           endOfLineSize = 1;
                        }

                        // A first line of zero length (ix == 0) or no line end at all (ix == -1)
                        // leaves the chunk as read.
                        if (ix > 0) {
                           String firstLine = stringTag.substring(0, ix);

                           if (LLog.ShouldLog(LLog.Level.Debug))
                              LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "First line: " + firstLine);

                           Matcher urlMatcher = HttpProxyThread.parseRequestHttpRegex.matcher(firstLine);
                           if (urlMatcher.matches()) {
                              if (urlMatcher.groupCount() > 0) {
                                 if (LLog.ShouldLog(LLog.Level.Verbose)) {
                                    LLog.V(LLog.GetLogCategory("HttpProxyForwarder"), "Found complete url in second HTTP request : " + firstLine.replace("\r\n", "\n"));
                                 }
                                 // Groups 1, 4 and 5 of the request regex form the new request
                                 // line, and group 3 is sent as a Host header; both end in CRLF.
                                 String firstLineNew = urlMatcher.group(1) + " " + urlMatcher.group(4) + urlMatcher.group(5)+"\r\n" + "Host:" + urlMatcher.group(3)+"\r\n";
                                 byte[] firstLineNewData = firstLineNew.getBytes(StandardCharsets.ISO_8859_1);
                                 if (LLog.ShouldLog(LLog.Level.Verbose)) {
                                    LLog.V(LLog.GetLogCategory("HttpProxyForwarder"), "Sending bypassed modified first line for HTTP request : " + firstLineNew.replace("\r\n", "\n"));
                                 }

                                 // here we change the request and we replace first line
                                 byte[] newBuf = new byte[1280];

                                 // Copies the new line to the start of newBuf, then the bytes
                                 // after the old line's end. E.g. readSize 500, a 40-byte old line
                                 // plus CRLF and a 60-byte new line: 458 bytes go to offset 60 and
                                 // readSize becomes 518.
                                 System.arraycopy(firstLineNewData, 0, newBuf, 0, firstLineNewData.length);
                                 System.arraycopy(buf, ix + endOfLineSize, newBuf, firstLineNewData.length, readSize - ix - endOfLineSize);

                                 readSize = firstLineNewData.length + readSize - ix - endOfLineSize;

                                 sendSize = readSize;
                                 // buf now points at newBuf for the rest of the loop, so later
                                 // reads fill the larger array but stay capped by readLimit.
                                 buf = newBuf;

                              } else {
                                 if (LLog.ShouldLog(LLog.Level.Debug))
                                    LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Failed to parse url from proxy stream. Regex returned invalid data: " + firstLine);
                              }

                           } else {
                              if (LLog.ShouldLog(LLog.Level.Debug))
                                 LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Failed to parse url from first line of proxy request: " + firstLine);
                           }
                        }
                     } catch (Exception e) {
                        if(LLog.ShouldLog(LLog.Level.Debug))
                           LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Failed to parse url from http proxy stream. Error=" + e);
                     }
                  }
               }

               // A negative limit disables this step. E.g. limit 100 and a 250-byte chunk: 100
               // bytes are sent and the limit becomes 0, which ends the loop after the write; a
               // 60-byte chunk instead leaves 40.
               if (this._dataLimit >= 0) {
                  if (LLog.ShouldLog(LLog.Level.Debug)) {
                     LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), (this._clientSide ? "Receiving data from server to client" : "Sending data from client to server") + "of len "
                             + sendSize + " remaining " + this._dataLimit);
                  }

                  if (sendSize > this._dataLimit) {
                     sendSize = this._dataLimit;
                     this._dataLimit = 0;
                  } else {
                     this._dataLimit -= sendSize;
                  }
               }

               if (this._accumulator != null) {
                  // The loop's accumulator updates and the flushes after the loop all hold the
                  // accumulator's monitor.
                  synchronized (this._accumulator) {
                     // With accumulation off, reads go back to the full 1024 bytes and the chunk
                     // falls through to the direct write.
                     if (!this._accumulate) {
                        readLimit = 1024;
                     } else {
                        int secondOffset = 0;
                        int firstOffset = 0;
                        // The first _accumulateStartupDelay bytes are written directly:
                        // secondOffset ends as that direct count and firstOffset as where
                        // accumulation starts. E.g. delay 100: a 60-byte chunk is all sent and 40
                        // remain; a following 250-byte chunk sends its first 40 bytes and
                        // accumulates the other 210 from offset 40.
                        if (this._accumulateStartupDelay > 0) {
                           if (LLog.ShouldLog(LLog.Level.Debug)) {
                              LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Sending immediate data " + sendSize + "/" + this._accumulateStartupDelay + " for accumulating connection" + (this._clientSide ? " from client " : " from server ") + this._hostAndIp + " and url " + this._url);
                           }

                           if (this._accumulateStartupDelay >= sendSize) {
                              this._accumulateStartupDelay -= sendSize;
                              secondOffset = sendSize;
                              sendSize = 0;
                           } else {
                              if (LLog.ShouldLog(LLog.Level.Debug)) {
                                 LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Last skipped data " + sendSize + "/" + this._accumulateStartupDelay + " before accumulating on connection" + (this._clientSide ? " from client " : " from server ") + this._hostAndIp + " and url " + this._url);
                              }

                              secondOffset = this._accumulateStartupDelay;
                              sendSize -= secondOffset;
                              this._accumulateStartupDelay = 0;
                              firstOffset = secondOffset;
                           }
                        }

                        if (sendSize > 0) {
                           if (LLog.ShouldLog(LLog.Level.Debug)) {
                              LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Accumulating data instead of sending it directly for connection " + (this._clientSide ? "from client " : "from server ") + this._hostAndIp + " and url " + this._url + " Length " + sendSize + ", already accumulated " + this._accumulator.position() + ", remaining " + this._accumulator.remaining());
                           }

                           this._accumulator.put(buf, firstOffset, sendSize);
                           if (LLog.ShouldLog(LLog.Level.Debug)) {
                              LLog.V(LLog.GetLogCategory("HttpProxyForwarder"), "Accumulated " + new String(buf, 0, secondOffset, StandardCharsets.UTF_8));
                           }

                           // Flushes when the buffer is full or the data limit is used up; when
                           // the limit is used up the loop ends here and the direct write below is
                           // skipped.
                           if (this._accumulator.remaining() == 0 || this._dataLimit == 0) {
                              LLog.D(LLog.GetLogCategory(), "Accumulator is full, going to send " + this._accumulator.position());
                              this._outStream.write(this._accumulator.array(), this._accumulator.arrayOffset(), this._accumulator.position());
                              this._outStream.flush();
                              this._accumulator.clear();
                              if (this._dataLimit == 0) {
                                 LLog.I(LLog.GetLogCategory("HttpProxyForwarder"), "Data limit was reached on connection" + (this._clientSide ? "from client" : "from server") + this._hostAndIp + " and url " + this._url);
                                 break;
                              }

                              readLimit = 1024;
                           }

                           // Caps the next read at the free space so the next put fits; e.g. 596
                           // bytes free gives readLimit 596.
                           if (this._accumulator.remaining() < readLimit) {
                              readLimit = this._accumulator.remaining();
                              if (LLog.ShouldLog(LLog.Level.Debug)) {
                                 LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Accumulator is almost full, going to read " + readLimit);
                              }
                           }
                        }

                        // Only the bytes before the accumulation point go to the direct write
                        // below; this is zero when none are sent straight through.
                        sendSize = secondOffset;
                     }
                  }
               }

               if (sendSize > 0) {
                  this._outStream.write(buf, 0, sendSize);
                  this._outStream.flush();
               }

               // Reaches 0 only through the limit step above; a limit that starts at 0 ends the
               // loop after the first read without writing anything.
               if (this._dataLimit == 0) {
                  if (LLog.ShouldLog(LLog.Level.Debug)) {
                     LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), (this._clientSide ? "Receiving data from server to client" : "Sending data from client to server") + ". Limit reached. Closing connection.");
                  }
                  break;
               }

               firstChunk = false;
            }

            // On a normal loop exit, bytes still in the accumulator are written before closeStream
            // runs, so buffered data is not dropped.
            if (this._accumulator != null) {
               synchronized (this._accumulator) {
                  if (this._accumulator.position() > 0) {
                     if (LLog.ShouldLog(LLog.Level.Debug)) {
                        LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Still have to send accumulated data after connection was closed " + (this._clientSide ? "from client " : "from server ") + this._hostAndIp + " and url " + this._url + " Length " + ". already accumulated " + this._accumulator.position() + ", remaining " + this._accumulator.remaining());
                     }

                     this._outStream.write(this._accumulator.array(), this._accumulator.arrayOffset(), this._accumulator.position());
                     this._outStream.flush();
                     this._accumulator.clear();
                  }
               }
            }
         } catch (Exception e) {
            // After an error the same flush is attempted inside its own try, since the output side
            // may be the one that failed.
            if (this._accumulator != null) {
               synchronized (this._accumulator) {
                  if (this._accumulator.position() > 0) {
                     try {
                        this._outStream.write(this._accumulator.array(), this._accumulator.arrayOffset(), this._accumulator.position());
                        this._outStream.flush();
                     } catch (Exception writeError) {
                        LLog.I(LLog.GetLogCategory("HttpProxyForwarder"), "Failed to send accumulated data after connection was closed. It was probably closed at the output end. Error = " + writeError);
                     }
                  }
               }
            }

            if (LLog.ShouldLog(LLog.Level.Error)) {
               LLog.E(LLog.GetLogCategory("HttpProxyForwarder"), "Connection closed (" + (this._clientSide ? "client" : "server") + "). Failed to write data for " + this._hostAndIp + ". Error=" + e.toString());
            }
         } finally {
            // Runs on every exit path, so teardown happens unless closeStream was already called.
            this.closeStream();
         }
      }
   }
