/*
 * Serves stored media segments to peers that asked for them. createSubscription turns each request
 * into a Subscription, and publishData later matches new segment data against those subscriptions.
 * Complete data goes to sendData, which drops the subscription and streams the requested range in
 * one pass. Partial data goes to one of the two sendAvailableData variants, which send the
 * response header once and then append pieces, tracked by an offset or by a list of ranges already
 * sent. Every binary frame is the 16-byte request ID, an 8-byte big-endian offset, then at most
 * chunkSize payload bytes; a frame holding only the ID and an 8-byte size marks the end when the
 * size was not known in advance. Outside the constructor, each read or change of the subscription
 * list happens inside a block synchronized on that list.
 */
package com.draribex.plugin.p2pcom.message;

import com.draribex.plugin.p2pcom.Events.Events;
import com.draribex.plugin.p2pcom.models.Range;
import com.draribex.plugin.p2pcom.models.Subscription;
import com.draribex.plugin.p2pcom.models.WebRTCDraribexRequest;
import com.draribex.plugin.p2pcom.models.storage.MediaData;
import com.draribex.plugin.p2pcom.models.storage.QualityData;
import com.draribex.plugin.p2pcom.models.storage.SubVideoData;
import com.draribex.plugin.p2pcom.storage.FileRequestStorage;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.settings.VariableSettings;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;
import com.draribex.plugin.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class SendVideoData {
    public P2PFactory factory;
    /**
     * Pending peer requests that are waiting for segment data. A subscription leaves the list when
     * sendData serves it, when it is invalidated, or when removeSubscription matches its peer and
     * request. The constructor assigns a plain ArrayList, so the synchronized blocks on the list
     * object are what guard it.
     */
    public List<Subscription> subscriptions = Collections.synchronizedList(new ArrayList<>());
    public MyLogger logger;
    /**
     * Maximum payload bytes per binary frame, so a full frame with its 16-byte request ID and
     * 8-byte offset is 15924 bytes. Chunk counts divide by this as a float: 32000 bytes give
     * ceil(2.0125) = 3 chunks.
     */
    public long chunkSize = 15900;
    public final AtomicBoolean active = new AtomicBoolean(false);
    /**
     * Event source on which each sent chunk is reported as fileRequestStatus.
     */
    public Events events;

    /**
     * Encodes x big-endian into 8 bytes, filling from the last byte backwards and shifting 8 bits
     * each step. 15900 (0x3E1C) becomes six zero bytes followed by 0x3E and 0x1C. Used for the
     * offset field of every frame and for the size in end markers.
     */
    public final byte[] longToBytes(long x) {
        byte[] buffer = new byte[8];

        for (int i = 7; i >= 0; i--) {
            buffer[i] = (byte) (x & 0xFF);
            x >>= 8;
        }

        return buffer;
    }


    /**
     * Logger and events are taken from the factory once; the message service and request storage
     * are looked up again on each send.
     */
    public SendVideoData(P2PFactory factory) {
        this.factory = factory;
        this.logger = factory.myLogger();
        this.events = factory.getEvents();
        this.subscriptions = new ArrayList<>();
    }


    /**
     * Turns a peer's file request into a queued Subscription. requestID, mediaType, videoID,
     * segmentNumber and quality are required: if any is missing or of the wrong type, the JSON
     * getter throws, the error is logged and nothing is added. storageUrl defaults to the empty
     * string, which later skips the storage URL check in publishData. A range object must carry
     * both start and end.
     */
    public void createSubscription(String peerID, JSONObject message) {
        Subscription subscription = null;
        try {
            String requestID = message.getString("requestID");
            String type = message.getString("mediaType");
            String videoID = message.getString("videoID");
            double segmentNumber = message.getDouble("segmentNumber");
            int quality = message.getInt("quality");
            String url = "";
            if (message.has("storageUrl")) url = message.getString("storageUrl");
            Range range = null;
            if (message.has("range"))
                range = new Range(
                        message.getJSONObject("range").getLong("start"),
                        message.getJSONObject("range").getLong("end")
                );
            subscription = new Subscription(peerID, requestID, type, videoID, segmentNumber, quality, range, url);
            synchronized (subscriptions) {
                subscriptions.add(subscription);
            }
            MyLogger.debug(C.SENDING_DATA, "Create subscription for " + type + " segment " + segmentNumber + " with peer " + peerID);

        } catch (Exception e) {
            MyLogger.debug(C.SENDING_DATA, "Error creating subscription : " + e.getMessage());
        }
    }

    /**
     * Reports whether any subscription waits for this media type and segment, whatever its video,
     * quality or peer. Segment numbers are doubles compared with ==.
     */
    public boolean hasSubscriptionForSegment(String type, double segment) {
        int index = -1;
        synchronized (subscriptions) {

            for (int i = 0; i < subscriptions.size(); i++) {
                if (subscriptions.get(i).getType().equals(type) && subscriptions.get(i).getSegmentNumber() == segment) {
                    index = i;
                    break;
                }
            }


        }

        if (index > -1) {
            return true;
        }

        return false;
    }


    public void invalidateSubscription(String videoID, String type, double segmentNumber, int quality) {
        // Matches are collected first and removed after the scan, so removing never shifts the
        // indices the loop is walking. The rejection messages are sent while the list lock is
        // held.
        ArrayList<Subscription> invalid = new ArrayList<>();
        synchronized (subscriptions) {

            for (int i = 0; i < subscriptions.size(); i++) {
                Subscription subscription = subscriptions.get(i);
                // Each match is rejected with reason 6 and removed below.
                if (subscription.getType().equals(type) && subscription.getVideoID().equals(videoID) && subscription.getSegmentNumber() == segmentNumber && subscription.getQuality() == quality) {
                    invalid.add(subscription);
                    MyLogger.debug("DL", "Invalidate subscription" + subscription.getSegmentNumber() + " " + subscription.getType());
                    Message messageSender = factory.getMessageService();
                    Map<String, Object> data = new HashMap<>();
                    data.put("type", "fileRequestResponse");
                    data.put("requestID", subscription.getRequestID());
                    data.put("valid", "false");
                    data.put("reason", "6");
                    messageSender.sendMessage(subscription.getPeerID(), new JSONObject(data), null);


                }
            }

            subscriptions.removeAll(invalid);
        }
    }

    /**
     * Called when storage has new data for a segment. Each subscription for the same type, video
     * and segment takes exactly one branch, checked in order. Complete data at the right quality
     * is served. Otherwise, a storage URL mismatch (when URL checking is on) or a quality mismatch
     * is rejected with reason 4. Otherwise, partial data is streamed. A subscription whose quality
     * matches but whose data is neither complete nor partial is left waiting, and rejected
     * subscriptions stay in the list here.
     */
    public void publishData(MediaData.MediaType type, String videoID, double segmentNumber, int quality, QualityData data, String storageUrl, boolean isPartial, byte[] partialData, long offset) {
        GeneralSettings generalSettings = factory.factoryDraribex().getGeneralSettings();
        VariableSettings variableSettings = factory.factoryDraribex().getVariableSettings();

        String mediaType = Util.parseMediaType(type);
        // findSubscriptions returns a new list, so the loop below does not hold the list lock
        // while it dispatches sends.
        ArrayList<Subscription> subscriptionsEligible = findSubscriptions(mediaType, videoID, segmentNumber);

        // Partial data is streamed directly only when useDirect is set. Without it, an already
        // initialised subscription gets nothing more from this method, and a partial publish only
        // records the segment size.
        boolean useDirect = variableSettings.useDirect;
        for (Subscription subscription : subscriptionsEligible) {

            if (data.getData() != null && subscription.getQuality() == quality) {
                // A subscription that is not yet initialised has received no header, so it gets
                // the whole segment through sendData, which also removes it from the list.
                // isRunning is true only while that send runs on the subscription's executor.
                if (!subscription.isInit()) {
                    //All data has been downloaded. Set in full mode
                    MyLogger.debug(C.SENDING_DATA, "SUBSCRIPTION FULL " + segmentNumber + " " + type);
                    subscription.executor.execute(() -> {
                        subscription.isRunning.set(true);
                        sendData(subscription.getPeerID(), subscription.getAsJson(), data);
                        subscription.isRunning.set(false);
                    });
                } else {
                    //subscription is already initialized => changing from partial to full
                    MyLogger.trace(C.SENDING_DATA, "SUBSCRIPTION PARTIAL COMPLETED " + segmentNumber + " " + type);
                    // An initialised subscription was started in partial mode, so its remaining
                    // bytes go through the offset-based path of sendAvailableData rather than a
                    // fresh full send.
                    if (useDirect)
                        subscription.executor.execute(() -> {
                            sendAvailableData(subscription, data, partialData, offset);
                        });

                }

            } else if (generalSettings.getCheckUrls() && !subscription.getStorageUrl().equals("") && !subscription.getStorageUrl().equals(storageUrl)) {
                //Send invalid message to client. original master playlist was not the same. Reject request.
                sendWrongQuality(subscription.getPeerID(), subscription.getRequestID(), quality);

            } else if (subscription.getQuality() != quality) {
                // Also reached when the data is complete but was published at another quality. The
                // reply carries the quality that was published.
                sendWrongQuality(subscription.getPeerID(), subscription.getRequestID(), quality);

            } else if ((data.getData() == null) && isPartial) {
                //All data has not been downloaded. Set in partial mode
                try {

                    MyLogger.trace(C.SENDING_DATA, "SUBSCRIPTION PARTIAL " + segmentNumber + " " + type);
                    // A partial publish without bytes only announces the total size, passed in
                    // offset. Storing it lets sendAvailableData send the end marker once the
                    // streamed offset reaches that size.
                    if (partialData == null) {
                        subscription.setSegmentSize(offset);
                        MyLogger.trace(C.SENDING_DATA, " Partial set segment size" + offset);
                    }
                    if (useDirect) {
                        subscription.executor.execute(() -> {
                            sendAvailableData(subscription, data, partialData, offset);
                        });
                    }


                } catch (Exception e) {
                    MyLogger.error(C.SENDING_DATA, "ERROR " + segmentNumber + " " + type + " " + e.getMessage());
                }

            }

        }

    }

    /**
     * Removes one subscription that matches both peer and request ID. The scan does not stop at
     * the first match, so with duplicates the last matching entry is removed. No match leaves the
     * list unchanged.
     */
    public void removeSubscription(String peerID, String requestID) {

        synchronized (subscriptions) {
            int index = -1;
            for (int i = 0; i < subscriptions.size(); i++) {
                Subscription subscription = subscriptions.get(i);
                if (subscription.getPeerID().equals(peerID) && subscription.getRequestID().equals(requestID)) {
                    index = i;
                }
            }

            if (index >= 0) {
                subscriptions.remove(index);
                MyLogger.debug(C.SENDING_DATA, "Subscription removed with peer " + peerID);
            }
        }
    }

    /**
     * Streams partial segment data in one of three modes, chosen by partialData and the
     * subscription state. On the first call with bytes, it sends the response header and
     * everything stored so far, then sets the offset to the stored length. On later calls, a piece
     * is appended only if its offset equals the subscription's offset, so pieces arriving out of
     * order or twice are skipped. A call without bytes only sends the end marker, once the offset
     * has reached the announced segment size.
     */
    public void sendAvailableData(Subscription subscription, QualityData qualityData, byte[] partialData, long offset) {
        Message messageSender = factory.getMessageService();
        FileRequestStorage fileRequestStorage = factory.getFileRequestStorage();
        if (partialData != null) {
            if (!subscription.isInit()) {
                MyLogger.debug(C.SENDING_DATA, "Sending partial file : " + subscription.getSegmentNumber() + " " + subscription.getType() + " to peer " + subscription.getPeerID());
                // The read lock keeps size, stored bytes and sub-data size consistent while they
                // are read. It is released in the finally block before any chunk is sent.
                qualityData.lock.readLock().lock();
                Range defaultRange;
                // A size of 0 means the total is still unknown, so the default range ends at
                // POSITIVE_INFINITY - 1.
                if (qualityData.getSize() > 0)
                    defaultRange = new Range(0L, qualityData.getSize() - 1);
                else
                    defaultRange = new Range(0L, Util.POSITIVE_INFINITY - 1);
                Range range = subscription.getRange() != null ? subscription.getRange() : defaultRange;
                WebRTCDraribexRequest request = fileRequestStorage.getRequest("server", subscription.getPeerID(), subscription.getRequestID());
                byte[] buffer = null;
                byte[] contentRequestIDInBytes = null;
                long subDataSize = 0;
                try {
                    MyLogger.trace(C.SENDING_DATA, "Begin sending data for subscription : " + subscription.getRequestID() + " to peer " + subscription.getPeerID());
                    Map<String, Object> data = new HashMap<>();
                    data.put("type", "fileRequestResponse");
                    data.put("requestID", subscription.getRequestID());
                    data.put("valid", true);
                    data.put("byteStart", 0);
                    data.put("size", qualityData.getSize());
                    // numberOfChunks is computed from the announced size, so with size 0 it reads
                    // 0 even though streaming follows.
                    data.put("numberOfChunks", Math.ceil(qualityData.getSize() / (chunkSize * 1.f)));
                    data.put("segmentSize", qualityData.getSize());
                    data.put("range", range);
                    data.put("quality", subscription.getQuality());
                    JSONObject message = new JSONObject(data);
                    messageSender.sendMessage(subscription.getPeerID(), message, null);
                    // With size 0 announced, the peer cannot tell where the data ends, so this
                    // flag makes later calls send the end marker.
                    if (qualityData.getSize() == 0)
                        subscription.setShouldSendSegmentSize(true);
                    // Init is set before the request lookup. Even if the lookup fails below, the
                    // header counts as sent and later calls take the offset path.
                    subscription.setInit(true);
                    if (request == null)
                        throw new Exception("REQUEST NULL IN SEND VIDEO " + subscription.getPeerID() + " " + subscription.getRequestID());
                    // buffer holds what has arrived so far. subDataSize is read under the same
                    // lock, so the offset stored after the loop matches this snapshot.
                    buffer = qualityData.getDataOutputStream().toByteArray();
                    contentRequestIDInBytes = uuidToBytes(subscription.getRequestID());
                    subDataSize = qualityData.getSubDataSize();
                    MyLogger.trace(C.SENDING_DATA, "Total chunk size : " + subDataSize);
                    MyLogger.trace(C.SENDING_DATA, "Header before encryption : " + subscription.getRequestID());
                } catch (Exception e) {
                    // nothing is sent below while the buffer or the header is missing
                } finally {
                    qualityData.lock.readLock().unlock();
                }

                if (buffer != null && contentRequestIDInBytes != null) {
                    try {
                        // Chunks cover the stored length starting at the range start. With range
                        // start 0 and 20000 stored bytes, chunk 0 is bytes 0 to 15900 and chunk 1
                        // is 15900 to 20000, each framed with its absolute offset.
                        double numberOfChunks = Math.ceil(qualityData.getSubDataSize() / (chunkSize * 1.f));
                        for (int i = 0; i < numberOfChunks; i++) {
                            long from = 0;
                            long to = 0;
                            byte[] outputData;
                            try {
                                from = i * chunkSize + range.getStart();
                                to = Math.min((i + 1) * chunkSize + range.getStart(), range.getEnd() + 1);
                                // The end is clamped to the stored bytes, because the range can
                                // run to POSITIVE_INFINITY - 1, far past what has arrived.
                                if (to > buffer.length) {
                                    to = buffer.length;
                                }

                                byte[] bytesFromFile = Arrays.copyOfRange(buffer, (int) from, (int) to);
                                byte[] fromInBytes = longToBytes(from);

                                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                outputStream.write(contentRequestIDInBytes);
                                outputStream.write(fromInBytes);
                                outputStream.write(bytesFromFile);
                                outputData = outputStream.toByteArray();

                                MyLogger.trace(C.SENDING_DATA, "Request " + subscription.getRequestID() + ": sending Chunk from " + from + " to " + to);
                            } catch (ArrayIndexOutOfBoundsException error) {
                                MyLogger.error(C.SENDING_DATA, "Error ArrayIndexOutOfBoundsException in loop in sendVideoData : " + error.getMessage());
                                MyLogger.error(C.SENDING_DATA, "from : " + from + " // to : " + to + " bufferSize :  " + buffer.length);
                                error.printStackTrace();
                                break;
                            } catch (IllegalArgumentException error) {
                                MyLogger.error(C.SENDING_DATA, "Error IllegalArgumentException in loop in sendVideoData : " + error.getMessage());
                                MyLogger.error(C.SENDING_DATA, "from : " + from + " // to : " + to + " bufferSize :  " + buffer.length);
                                MyLogger.error(C.SENDING_DATA, "Franges from : " + range.getStart() + " // to : " + range.getEnd() + " bufferSize :  " + buffer.length);
                                error.printStackTrace();
                                break;
                            } catch (Exception error) {
                                MyLogger.error(C.SENDING_DATA, "Error in loop in sendVideoData : " + error.getMessage());
                                error.printStackTrace();
                                break;
                            }
                            // Progress counts whole frames, headers included, so bytesSent exceeds
                            // the payload by 24 bytes per chunk.
                            request.setBytesSent(request.getBytesSent() + outputData.length);
                            events.getEventsP2PLoader().emit("fileRequestStatus", "", request.getVideoID(), request.getBytesSent(), request.getExpectedSize(), request.getDepth());
                            request.setSending(true);
                            messageSender.sendMessage(subscription.getPeerID(), outputData);
                        }
                        // Later partial publishes are accepted only when their offset equals this
                        // value, so it must equal the length of data just sent.
                        subscription.setOffset(subDataSize);
                        MyLogger.trace(C.SENDING_DATA, "Data correctly sent " + subscription.getSegmentNumber() + " " + subscription.getType());
                        MyLogger.trace(C.SENDING_DATA, "End sending data for request : " + subscription.getRequestID() + " to peer " + subscription.getPeerID());
                    } catch (Exception e) {
                        MyLogger.error(C.SENDING_DATA, "Error in sendVideoData : " + e.getMessage());
                    }
                }
            } else if (offset == subscription.getOffset()) {
                // The piece continues exactly where the previous send ended.
                MyLogger.trace(C.SENDING_DATA, "Sending partial bytes : " + subscription.getSegmentNumber() + " " + subscription.getType() + " to peer " + subscription.getPeerID() + " with offset " + offset);
                long length = partialData.length;
                long subscriptionOffset = subscription.getOffset();
                try {
                    byte[] contentRequestIDInBytes = uuidToBytes(subscription.getRequestID());
                    // A piece of up to chunkSize bytes goes as one frame at the current offset,
                    // and a longer one is split. For example, 20000 bytes at offset 31800 become a
                    // frame at 31800 with 15900 bytes and a frame at 47700 with 4100 bytes.
                    if (length <= chunkSize) {
                        byte[] outputData = concatBytes(new byte[][]{contentRequestIDInBytes, longToBytes(subscriptionOffset), partialData});
                        messageSender.sendMessage(subscription.getPeerID(), outputData);
                    } else {
                        int numberOfChunks = (int) Math.ceil(length / (chunkSize * 1.f));
                        for (int i = 0; i < numberOfChunks; i++) {
                            long fromSub = i * chunkSize;
                            byte[] sendBytes = Arrays.copyOfRange(partialData, (int) fromSub, (int) Math.min((i + 1) * chunkSize, length));
                            byte[] outputData = concatBytes(new byte[][]{contentRequestIDInBytes, longToBytes(fromSub + subscriptionOffset), sendBytes});
                            messageSender.sendMessage(subscription.getPeerID(), outputData);
                        }
                    }
                } catch (Exception e) {
                    // the offset stays unchanged when sending fails
                    return;
                }
                // The offset advances by the piece length only after every frame was handed to the
                // message service. In the example above it becomes 51800.
                subscription.setOffset(subscription.getOffset() + partialData.length);
                // The end marker goes out once the streamed offset reaches a known non-zero
                // segment size and the header had announced size 0. Its 8-byte field carries
                // qualityData.getSize() rather than an offset.
                if (subscription.isShouldSendSegmentSize() && subscription.getOffset() == subscription.getSegmentSize() && subscription.getSegmentSize() > 0) {
                    try {
                        MyLogger.debug(C.SENDING_DATA, "Partial send empty data to signal end of data when no size in direct P2P");
                        subscription.setShouldSendSegmentSize(false);
                        byte[] endData = concatBytes(new byte[][]{uuidToBytes(subscription.getRequestID()), longToBytes(qualityData.getSize())});
                        messageSender.sendMessage(subscription.getPeerID(), endData);
                    } catch (Exception e) {
                        // ignored
                    }
                }
            } else {
                // A piece whose offset differs from the subscription's offset is dropped, not
                // buffered.
                MyLogger.trace(C.SENDING_DATA, "Not sending partial bytes : " + subscription.getSegmentNumber() + " " + subscription.getType() + " to peer " + subscription.getPeerID() + " with offset " + offset + "/" + subscription.getOffset());
            }
        } else if (subscription.isShouldSendSegmentSize() && subscription.getOffset() == subscription.getSegmentSize()) {
            // Without new bytes, the only work left is the end marker, for the case where the size
            // became known after the last piece was already streamed.
            try {
                MyLogger.debug(C.SENDING_DATA, "Partial send empty data to signal end of data when no size in direct P2P");
                subscription.setShouldSendSegmentSize(false);
                byte[] endData = concatBytes(new byte[][]{uuidToBytes(subscription.getRequestID()), longToBytes(qualityData.getSize())});
                messageSender.sendMessage(subscription.getPeerID(), endData);
            } catch (Exception e) {
                // ignored
            }
        } else {
            MyLogger.trace(C.SENDING_DATA, "Partial Offset:" + subscription.getOffset() + " Segment size: " + subscription.getSegmentSize() + " Should send segment size: " + subscription.isShouldSendSegmentSize());
        }
    }


    /**
     * Sends a complete segment, or the requested byte range of it, in one pass. The matching
     * subscription is removed first, so later publishes for this segment no longer reach it. A
     * header with byte start, range size and chunk count comes before the frames. Each frame
     * carries its absolute offset: with range 100 to 40000, chunk 0 covers bytes 100 to 16000 and
     * chunk 1 covers 16000 to 31900. Errors are logged, not thrown.
     */
    public void sendData(String peerID, JSONObject contentRequest, QualityData qualityData) {
        try {
            // Used for logging only; a JSON failure here is printed and the send continues.
            MyLogger.debug(C.SENDING_DATA, "Sending file : " + contentRequest.getDouble("segmentNumber") + " " + contentRequest.getString("mediaType") + " to peer " + peerID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message messageSender = factory.getMessageService();
        FileRequestStorage fileRequestStorage = factory.getFileRequestStorage();
        try {
            synchronized (subscriptions) {
                int index = -1;
                for (int i = 0; i < subscriptions.size(); i++) {
                    // The subscription of this peer and request is the one served.
                    if (subscriptions.get(i).getPeerID().equals(peerID) && subscriptions.get(i).getRequestID().equals(contentRequest.getString("requestID"))) {
                        index = i;
                        break;
                    }
                }

                if (index > -1) {
                    subscriptions.remove(index);
                    MyLogger.trace(C.SENDING_DATA, "Removed subscription in sendData " + contentRequest.getDouble("segmentNumber") + " " + contentRequest.getString("mediaType"));
                }
            }

            Range range;
            if (contentRequest.has("range")) range = new Range(
                    contentRequest.getJSONObject("range").getLong("start"),
                    contentRequest.getJSONObject("range").getLong("end")
            );
            else {
                // Without a requested range, the whole stored segment is sent, from 0 to size - 1.
                range = new Range(0L, qualityData.getSize() - 1);
            }
            Map<String, Object> data = new HashMap<>();
            int numberOfChunks = 0;

            MyLogger.trace(C.SENDING_DATA, "Begin sending data for request : " + contentRequest.getString("requestID"));
            data.put("type", "fileRequestResponse");
            data.put("requestID", contentRequest.getString("requestID"));
            data.put("valid", true);
            data.put("byteStart", range.getStart());
            data.put("size", range.getSize());
            data.put("numberOfChunks", Math.ceil(range.getSize() / (chunkSize * 1.f)));
            data.put("segmentSize", qualityData.getSize());
            data.put("range", range);
            data.put("quality", contentRequest.getInt("quality"));
            JSONObject message = new JSONObject(data);
            // The header goes out before the request lookup, so a missing request leaves the peer
            // with a header and no chunks. The thrown exception is caught at the end of the
            // method.
            messageSender.sendMessage(peerID, message, null);
            numberOfChunks = (int) Math.ceil(range.getSize() / (chunkSize * 1.f));
            WebRTCDraribexRequest request = fileRequestStorage.getRequest("server", peerID, contentRequest.getString("requestID"));
            if (request == null)
                throw new Exception("REQUEST NULL IN SEND VIDEO " + peerID + " " + contentRequest.getString("requestID"));

            byte[] buffer = qualityData.getData();
            byte[] contentRequestIDInBytes = uuidToBytes(contentRequest.getString("requestID"));


            long from = 0;
            long to = 0;
            MyLogger.trace(C.SENDING_DATA, "Total chunk size : " + qualityData.getSize());
            MyLogger.trace(C.SENDING_DATA, "Header before encryption : " + contentRequest.getString("requestID"));

            for (int i = 0; i < numberOfChunks; i++) {
                byte[] outputData;
                try {

                    from = i * chunkSize + range.getStart();
                    // to is exclusive, hence range end + 1. Clamping to the buffer length lets a
                    // range reaching past the stored data end at the last byte.
                    to = Math.min((i + 1) * chunkSize + range.getStart(), range.getEnd() + 1);
                    if (to > buffer.length) {
                        to = buffer.length;

                    }

                    byte[] bytesFromFile = Arrays.copyOfRange(buffer, (int) from, (int) to);
                    byte[] fromInBytes = longToBytes(from);

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    outputStream.write(contentRequestIDInBytes);
                    outputStream.write(fromInBytes);
                    outputStream.write(bytesFromFile);
                    outputData = outputStream.toByteArray();

                    MyLogger.trace(C.SENDING_DATA, "Request " + contentRequest.getString("requestID") + ": sending Chunk from " + from + " to " + to);

                } catch (ArrayIndexOutOfBoundsException error) {
                    // A failure while building a frame stops the loop. Frames already sent stay
                    // sent, and progress is not updated for the failed chunk.
                    MyLogger.error(C.SENDING_DATA, "Error ArrayIndexOutOfBoundsException in loop in sendVideoData : " + error.getMessage());
                    MyLogger.error(C.SENDING_DATA, "from : " + from + " // to : " + to + " bufferSize :  " + buffer.length);
                    error.printStackTrace();
                    break;
                } catch (IllegalArgumentException error) {
                    MyLogger.error(C.SENDING_DATA, "Error IllegalArgumentException in loop in sendVideoData : " + error.getMessage());
                    MyLogger.error(C.SENDING_DATA, "from : " + from + " // to : " + to + " bufferSize :  " + buffer.length);
                    MyLogger.error(C.SENDING_DATA, "Franges from : " + range.getStart() + " // to : " + range.getEnd() + " bufferSize :  " + buffer.length);
                    error.printStackTrace();
                    break;
                } catch (Exception error) {
                    MyLogger.error(C.SENDING_DATA, "Error in loop in sendVideoData : " + error.getMessage());
                    error.printStackTrace();
                    break;
                }
                // Each frame adds its full length to the request's byte count and emits
                // fileRequestStatus with the expected size and depth.
                request.setBytesSent(request.getBytesSent() + outputData.length);
                events.getEventsP2PLoader().emit("fileRequestStatus", "", request.getVideoID(), request.getBytesSent(), request.getExpectedSize(), request.getDepth());
                request.setSending(true);


                messageSender.sendMessage(peerID, outputData);

            }

            MyLogger.trace(C.SENDING_DATA, "Data correctly sent " + contentRequest.getDouble("segmentNumber") + " " + contentRequest.getString("mediaType"));

            MyLogger.debug(C.SENDING_DATA, "End sending data for request : " + contentRequest.getString("requestID") + " to peer " + peerID);
        } catch (Exception e) {
            MyLogger.error(C.SENDING_DATA, "Error in sendVideoData : " + e.getMessage());

        }

    }


    /**
     * Rejects a request with reason 4 and reports the quality the published data has.
     */
    public void sendWrongQuality(String peerID, String requestID, int quality) {

        Map<String, Object> data = new HashMap<>();

        data.put("type", "fileRequestResponse");
        data.put("requestID", requestID);
        data.put("valid", false);
        data.put("reason", 4);
        data.put("quality", quality);
        JSONObject messageInvalid = new JSONObject(data);
        Message messageSender = factory.getMessageService();
        messageSender.sendMessage(peerID, messageInvalid, null);
    }

    /**
     * Returns the gaps between the subscription's range and the sorted ranges already sent. Ends
     * serve as bounds without +1, so a sent range's end is the next gap's start. For example,
     * range 0 to 100 with sent (10,20) and (30,40) gives (0,10), (20,30) and (40,100). A trailing
     * gap is added while the last end is below the range end, or whenever the range end is 0. The
     * range must not be null, and sorting reorders the subscription's own list.
     */
    public final ArrayList<Range> getMissingRanges(Subscription subscription) {
        long start = subscription.getRange().getStart();
        long end = subscription.getRange().getEnd();
        ArrayList<Range> missingRanges = new ArrayList<Range>();
        Collections.sort(subscription.getDataSent());
        for (int i = 0; i < subscription.getDataSent().size(); i++) {
            Range range = subscription.getDataSent().get(i);
            if (start < range.getStart()) {
                missingRanges.add(new Range(start, range.getStart()));
            }
            start = range.getEnd();
        }

        if (start < end || end == 0) {
            missingRanges.add(new Range(start, subscription.getRange().getEnd()));
        }
        return missingRanges;

    }

    /**
     * Records a sent interval by joining it to an existing entry it touches. Adding (20,30) to
     * [(10,20)] turns that entry into (10,30), and adding (0,10) would make it (0,20). Only the
     * first touching entry in sorted order is changed. An interval touching no entry is appended
     * and the list re-sorted.
     */
    public final void addDataSentRange(long start, long end, ArrayList<Range> dataSent) {
        Collections.sort(dataSent);
        for (int i = 0; i < dataSent.size(); i++) {
            Range range = dataSent.get(i);
            if (range.getStart() == end) {
                range.setStart(start);
                return;
            } else if (range.getEnd() == start) {
                range.setEnd(end);
                return;
            }
        }
        dataSent.add(new Range(start, end));
        Collections.sort(dataSent);
    }

    /**
     * Returns a new list of subscriptions for one type, video and segment at any quality. It is
     * copied under the list lock, so callers can iterate it while the shared list changes.
     */
    public final ArrayList<Subscription> findSubscriptions(String type, String videoID, double segmentNumber) {
        ArrayList<Subscription> results = new ArrayList<Subscription>();
        synchronized (subscriptions) {
            for (Subscription subscription : subscriptions) {
                if (subscription.getType().equals(type)
                        && subscription.getVideoID().equals(videoID)
                        && subscription.getSegmentNumber() == segmentNumber) {
                    results.add(subscription);
                }
            }
        }
        return results;
    }

    /**
     * Turns a 36-character dashed UUID into 16 bytes, two hex digits per byte in text order. Any
     * other length, or a string whose dash-free form is not 32 characters, throws; a non-hex pair
     * throws from parseInt. These bytes open every frame sent to a peer.
     */
    public final byte[] uuidToBytes(String uuidString) throws Exception {
        if (uuidString == null) {
            // no request ID: 16 zero bytes
            return new byte[16];
        }
        String hex = uuidString.replace("-", "");

        if (uuidString.length() != 36 || hex.length() != 32) {
            throw new Exception("Invalid UUID string: " + uuidString);
        }
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Joins the arrays in order into one new array sized to their total length. No element may be
     * null.
     */
    public final byte[] concatBytes(byte[][] bytes) throws IOException {
        int length = 0;
        for (byte[] arr : bytes) {
            length += arr.length;
        }
        byte[] result = new byte[length];
        int index = 0;
        for (byte[] arr : bytes) {
            System.arraycopy(arr, 0, result, index, arr.length);
            index += arr.length;
        }
        return result;

    }

    /**
     * Streams to one subscription the stored pieces of its segment that it has not yet received.
     * Progress is tracked by the subscription's list of sent ranges rather than by a single
     * offset. It runs only when stored data exists with at least one piece. The header is sent
     * once, and each later call sends only what getMissingRanges still reports.
     */
    public void sendAvailableData(Subscription subscription) {

        Message message = factory.getMessageService();
        QualityData qualityData = factory.getVideoStorage().getData(Util.parseMediaType(subscription.getType()), subscription.getVideoID(), subscription.getSegmentNumber(), subscription.getQuality());

        Date startDate = new Date();

        if (qualityData != null && qualityData.getSubData().size() > 0 && qualityData.getSize() >= 0) {

            try {
                qualityData.lock.readLock().lock();
                byte[] contentRequestIDInBytes = uuidToBytes(subscription.getRequestID());
                byte[] fromInBytes = null;
                Collections.sort(qualityData.getSubData());
                // A size of 0 means unknown. POSITIVE_INFINITY is used in its place, so range ends
                // and the end-marker check still have a bound.
                long size = qualityData.getSize();
                if (size == 0)
                    size = Util.POSITIVE_INFINITY;
                else
                    MyLogger.trace(C.SENDING_DATA, " Data size received from direct P2P " + subscription.getType() + " " + size);
                Range range;
                if (subscription.getRange() == null)
                    range = new Range(0L, size - 1);
                else
                    range = subscription.getRange();
                // A range left open at POSITIVE_INFINITY - 1 is narrowed to size - 1 once the size
                // is known. It is stored back on the subscription so getMissingRanges works
                // against it.
                if (range.getEnd() == Util.POSITIVE_INFINITY - 1 && size != Util.POSITIVE_INFINITY)
                    range.setEnd(size - 1);

                subscription.setRange(range);

                if (!subscription.isInit()) {

                    Map<String, Object> responseData = new HashMap<>();
                    responseData.put("type", "fileRequestResponse");
                    responseData.put("requestID", subscription.getRequestID());
                    responseData.put("valid", true);
                    responseData.put("byteStart", subscription.getRange().getStart());
                    responseData.put("size", subscription.getRange().getSize());
                    // With an open range, size is sent as null and numberOfChunks as -1, because
                    // the peer learns where the data ends from the end marker.
                    if (range.getEnd() == Util.POSITIVE_INFINITY - 1) {
                        responseData.put("size", null);
                    }
                    responseData.put("numberOfChunks", -1);
                    responseData.put("segmentSize", qualityData.getSize());
                    responseData.put("quality", subscription.getQuality());
                    JSONObject responseMessage = new JSONObject(responseData);
                    message.sendMessage(subscription.getPeerID(), responseMessage, null);
                    subscription.setInit(true);
                }

                for (int j = 0; j < qualityData.getSubData().size(); j++) {
                    MyLogger.trace(C.SENDING_DATA, "SUB DATA SIZE" + qualityData.getSubData().size());
                    SubVideoData subVideoData = qualityData.getSubData().get(j);
                    // Missing ranges are recomputed for each piece, so bytes already recorded for
                    // an earlier piece are not sent again.
                    ArrayList<Range> missingRanges = getMissingRanges(subscription);
                    byte[] allData = subVideoData.getData();
                    long from = subVideoData.getStart();
                    long to = subVideoData.getEnd();
                    long pieceSize = subVideoData.getSize();
                    boolean found = false;
                    // A later overlapping gap overwrites the from, to and bytes chosen for an
                    // earlier one, so with several overlaps only the last is sent for this piece.
                    for (int i = 0; i < missingRanges.size(); i++) {
                        Range intervalMiss = missingRanges.get(i);
                        boolean inGivenRange = false;
                        boolean outGivenRange = false;
                        // The piece overlaps a gap's start when it begins at or before that start
                        // and ends after it; the gap's end is tested the same way. For example,
                        // piece 100 to 200 against gap (150, 400) overlaps only the start, so
                        // indices 50 up to 101 are copied and from..to becomes 150..200.
                        if (subVideoData.getStart() <= intervalMiss.getStart() && subVideoData.getEnd() > intervalMiss.getStart())
                            inGivenRange = true;
                        if (subVideoData.getStart() <= intervalMiss.getEnd() && subVideoData.getEnd() > intervalMiss.getEnd())
                            outGivenRange = true;

                        // A piece lying wholly inside a gap is sent unchanged.
                        if (subVideoData.getStart() >= intervalMiss.getStart() && subVideoData.getEnd() <= intervalMiss.getEnd()) {
                            found = true;
                        } else if (inGivenRange && outGivenRange) {
                            from = intervalMiss.getStart();
                            to = intervalMiss.getEnd();
                            pieceSize = intervalMiss.getEnd() - intervalMiss.getStart();
                            allData = Arrays.copyOfRange(subVideoData.getData(), (int) (intervalMiss.getStart() - subVideoData.getStart()), (int) (intervalMiss.getEnd() - subVideoData.getStart() + 1));
                            found = true;
                        } else if (inGivenRange) {
                            from = intervalMiss.getStart();
                            to = subVideoData.getEnd();
                            pieceSize = subVideoData.getEnd() - intervalMiss.getStart();
                            allData = Arrays.copyOfRange(subVideoData.getData(), (int) (intervalMiss.getStart() - subVideoData.getStart()), (int) (subVideoData.getEnd() - subVideoData.getStart() + 1));
                            found = true;
                        } else if (outGivenRange) {
                            from = subVideoData.getStart();
                            to = intervalMiss.getEnd();
                            pieceSize = intervalMiss.getEnd() - subVideoData.getStart();
                            allData = Arrays.copyOfRange(subVideoData.getData(), 0, (int) (intervalMiss.getEnd() - subVideoData.getStart() + 1));
                            found = true;
                        }

                    }
                    if (found) {
                        // Pieces larger than chunkSize are split into frames whose offsets add the
                        // chunk position to the piece start. The recorded range is from..to either
                        // way.
                        if (!(pieceSize <= chunkSize)) {
                            double numberOfChunks = Math.ceil(pieceSize / (chunkSize * 1.f));

                            for (int i = 0; i < numberOfChunks; i++) {


                                long fromSub = i * chunkSize;
                                long toSub = (i + 1) * chunkSize;
                                byte[] sendBytes = Arrays.copyOfRange(allData, (int) fromSub, (int) Math.min(toSub, allData.length));
                                fromInBytes = longToBytes(fromSub + from);
                                byte[] outputData = concatBytes(new byte[][]{contentRequestIDInBytes, fromInBytes, sendBytes});
                                message.sendMessage(subscription.getPeerID(), outputData);

                            }

                            addDataSentRange(from, to, subscription.getDataSent());
                            MyLogger.trace(C.SENDING_DATA, "Data ok in direct send " + from + " " + subscription.getType() + " " + subscription.getSegmentNumber());

                        } else {
                            fromInBytes = longToBytes(from);
                            // These timings are milliseconds since the method started and feed
                            // only the trace logs.
                            long ts2 = new Date().getTime() - startDate.getTime();
                            MyLogger.trace(C.SENDING_DATA, "Data ok in direct long2byte  Time: " + ts2);
                            byte[] outputData = concatBytes(new byte[][]{contentRequestIDInBytes, fromInBytes, allData});
                            long ts = new Date().getTime() - startDate.getTime();
                            MyLogger.trace(C.SENDING_DATA, "Data ok in direct concat  Time: " + ts);
                            message.sendMessage(subscription.getPeerID(), outputData);
                            addDataSentRange(from, to, subscription.getDataSent());
                            long ts3 = new Date().getTime() - startDate.getTime();
                            MyLogger.trace(C.SENDING_DATA, "Data ok in direct send " + from + " " + subscription.getType() + " " + subscription.getSegmentNumber() + " Time: " + ts3);

                        }

                    } else if (subVideoData.getEnd() == size) {
                        // header followed by the total size marks the end of the data
                        byte[] sizeInBytes = longToBytes(range.getSize());
                        // Reached when a piece adds nothing missing and ends at the total size. No
                        // flag guards this branch, so the marker, carrying the range size, is sent
                        // on each such call.
                        byte[] endData = concatBytes(new byte[][]{contentRequestIDInBytes, sizeInBytes});
                        message.sendMessage(subscription.getPeerID(), endData);
                        MyLogger.trace(C.SENDING_DATA, "Send empty data to signal end of data when no size in direct P2P");
                    }


                }
            } catch (Exception error) {
                // A failure stops the remaining pieces; ranges already recorded as sent stay
                // recorded.
                MyLogger.error(C.SENDING_DATA, "Error sending available data : " + error.toString());
            } finally {
                try {
                    // A failure to unlock is ignored.
                    qualityData.lock.readLock().unlock();
                } catch (Exception e) {
                    // ignored
                }
            }
        }

    }

}
