package com.draribex.plugin.p2pcom.message;

import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.webrtc.DataChannel;

/**
 * Represents a queue for messages that are sent over a WebRTC data channel.
 * Messages are held back while the amount of buffered data is above the
 * threshold and sent later, highest priority first.
 */
public class MessageQueue {
    public LinkedList<DraribexRTCMessage> queue;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. Sending is allowed while the counted amount is at or
     * below this.
     */
    public long bufferThreshold = 5 * 1024 * 1024;
    /**
     * Bytes handed to the data channel. Only setCurrentBufferAmount writes it, and the send paths
     * here only ever raise it. Queued messages wait until something lowers it back under the
     * threshold.
     */
    public long currentBufferAmount = 0;
    public DataChannel dataChannel;
    public MyLogger logger;
    public String peerID;
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public P2PFactory factory;


    /**
     * constructs a message queue for a WebRTC data channel.
     * @param dataChannel the data channel
     */
    public MessageQueue(P2PFactory factory, String peerID, DataChannel dataChannel) {
        this.factory = factory;
        this.logger = this.factory.myLogger();
        this.peerID = peerID;
        this.dataChannel = dataChannel;
        this.queue = new LinkedList<>();
    }

    /**
     * Drops every queued message whose requestID matches. Queued messages must carry a non-null
     * requestID, since equals is called on it.
     */
    public void removeDataFromQueue(String requestID) {
        List<Integer> indexes = new ArrayList<Integer>();

        for (int i = 0; i < this.queue.size(); i++) {
            if (this.queue.get(i).requestID.equals(requestID)) {
                indexes.add(i);
            }
        }
        // Indexes are removed from highest to lowest, so each removal leaves the lower indexes
        // still pointing at the right messages.
        Collections.reverse(indexes);

        for (int i = 0; i < indexes.size(); i++) {
            int index = indexes.get(i);
            // index is a primitive int, so remove(int) removes by position rather than by object
            // equality.
            this.queue.remove(index);
        }

        Collections.sort(this.queue);
    }

    /**
     * Synchronized function that adds a message to the outgoing WebRTC data channel queue.
     * when the queue is empty and the data channel buffer has room, a message is sent directly
     * to the data channel. Otherwise it is added to the queue to be sent at a later time when
     * the data channel's buffered amount goes below threshold.
     * @param json the message to be added to the queue, represented as a JSON object
     */

    public synchronized void send(JSONObject json, String requestID, int priority) {
        // A message goes straight to the channel only if the buffer has room, nothing is already
        // queued and json is non-null. Any backlog keeps the priority order. A null json is
        // dropped without a log.
        if(this.currentBufferAmount > this.bufferThreshold || this.queue.size() != 0 || json == null) {
            if(json!=null) {
                //Adding message to queue
                DraribexRTCMessage rtcMessage = new DraribexRTCMessage(json, requestID, priority);

                this.queue.add(rtcMessage);
                // The queue stays sorted after every insert, so pollFirst always yields the
                // highest priority, oldest message.
                Collections.sort(this.queue);

                // If the buffer already has room, the backlog is drained at once. A message
                // therefore stays queued only while the counted amount is above the threshold.
                if (this.currentBufferAmount <= this.bufferThreshold && this.queue.size() > 0) {
                    this.sendQueueData();
                }
            }
        } else {
            try {
                // UTF-8 bytes, so the buffer capacity is the exact byte count added to the
                // counter. It is sent as a text frame (binary false).
                ByteBuffer buffer = ByteBuffer.wrap(json.toString().getBytes(StandardCharsets.UTF_8));

                // The amount is counted before sending, and it stays counted even when send
                // returns false or throws.
                this.setCurrentBufferAmount(this.currentBufferAmount + buffer.capacity());
                boolean isSent = this.dataChannel.send(new DataChannel.Buffer(buffer,false));
                if(isSent) {
                    logger.trace(C.MESSAGE_QUEUE,"Message sent successfully to peer " + this.peerID);
                } else {
                    logger.error(C.MESSAGE_QUEUE,"Error while sending message to peer " + this.peerID);
                }

            } catch(Exception e) {
                this.logger.error(C.MESSAGE_QUEUE, "Error while sending DataChannel JSON message to peer "+ this.peerID + ": "+e.getMessage());
                e.printStackTrace();
            }
        }

    }

    public synchronized void setCurrentBufferAmount(long currentBufferAmount) {
        this.currentBufferAmount = currentBufferAmount;
    }

    /**
     * Sends the queued messages to the data channel, highest priority first,
     * until the buffered amount goes above threshold
     */
    public synchronized void sendQueueData() {
        try {

            // The check happens before each send, so one message may push the amount past the
            // threshold. At 5,000,000 bytes a 1,048,576-byte message is still sent, leaving
            // 6,048,576, and the loop then stops.
            while (this.currentBufferAmount <= this.bufferThreshold && this.queue.size() > 0) {
                DraribexRTCMessage rtcMessage = this.queue.pollFirst();
                if (rtcMessage != null) {
                    ByteBuffer buffer = rtcMessage.buffer;
                    if (buffer != null) {
                        //Sending data from Queue
                        try {
                            // The message is already off the queue at this point. If sending fails
                            // it is logged and not re-queued, but its bytes stay counted.
                            this.setCurrentBufferAmount(this.currentBufferAmount + buffer.capacity());
                            this.logger.trace(C.MESSAGE_QUEUE, "Sending message from Queue "+ this.currentBufferAmount);
                            this.dataChannel.send(new DataChannel.Buffer(rtcMessage.buffer, rtcMessage.isBinary));
                            // Only binary messages feed the sent-bytes analytics. Their size is
                            // the byte length.
                            if(rtcMessage.isBinary) {
                                //Update analytics
                                OtherPeerInfosStorage otherPeer = this.factory.getPeerListStorage().getPeerFromList(peerID);
                                HashMap<String, Integer> data = new HashMap<>();
                                data.put("bytesSent", rtcMessage.size);
                                if (otherPeer != null) {
                                    // Only the first matching locality is recorded, in the order
                                    // ip, city, region, country. If the peer is not found, only
                                    // bytesSent is reported.
                                    if (otherPeer.getIP() == 1) {
                                        data.put("ip", rtcMessage.size);
                                    } else if (otherPeer.getCity() == 1) {
                                        data.put("city", rtcMessage.size);
                                    } else if (otherPeer.getRegion() == 1) {
                                        data.put("region", rtcMessage.size);
                                    } else if (otherPeer.getCountry() == 1) {
                                        data.put("country", rtcMessage.size);
                                    }

                                }
                                this.factory.factoryDraribex().getAnalyticsService().totalDataSent(data);
                                this.factory.factoryDraribex().getAnalyticsService().setP2PSentLastPeriod(true);
                            }
                        } catch (Exception e) {
                            // A failure on one message is logged and the loop goes on with the
                            // next one.
                            this.logger.error(C.MESSAGE_QUEUE, "Error while sending DataChannel message from queue to peer "+ this.peerID + ": "+e.getMessage());
                            e.printStackTrace();
                        }

                    }
                }
            }

        } catch (Exception e) {
            this.logger.error(C.MESSAGE_QUEUE, "Error in sendQueueData for peer "+ this.peerID + ": "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Synchronized function that adds a message to the outgoing WebRTC data channel queue.
     * when the queue is empty and the data channel buffer has room, a message is sent directly
     * to the data channel. Otherwise it is added to the queue to be sent at a later time when
     * the data channel's buffered amount goes below threshold.
     * @param binary the message to be added to the queue, represented as a byte array
     */

    public synchronized void send(byte[] binary, String requestID, int priority) {

        // Same routing as the JSON overload. A null array is dropped. A queued array keeps the
        // same priority ordering.
        if(this.currentBufferAmount > this.bufferThreshold || this.queue.size() != 0 || binary == null) {
            if(binary!=null) {
                try {

                    DraribexRTCMessage rtcMessage = new DraribexRTCMessage(binary, requestID, priority);

                    this.queue.add(rtcMessage);
                    Collections.sort(this.queue);

                    if (this.currentBufferAmount <= this.bufferThreshold && this.queue.size() > 0) {
                        this.sendQueueData();
                    }

                } catch(Exception e) {
                    this.logger.error(C.MESSAGE_QUEUE, "Error while creating DraribexRTCMessage from byte array: "+e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            try {
                ByteBuffer buffer = ByteBuffer.wrap(binary);

                this.setCurrentBufferAmount(this.currentBufferAmount + buffer.capacity());
                // Sent as a binary frame. Its length is counted before the send, and it stays
                // counted whatever the result.
                boolean isSent = this.dataChannel.send(new DataChannel.Buffer(buffer,true));
                if(isSent) {
                    logger.trace(C.MESSAGE_QUEUE,"Message sent successfully to peer " + this.peerID);
                } else {
                    logger.error(C.MESSAGE_QUEUE,"Error while sending message to peer " + this.peerID);
                }

                //Update analytics
                OtherPeerInfosStorage otherPeer = this.factory.getPeerListStorage().getPeerFromList(peerID);
                HashMap<String, Integer> data = new HashMap<>();
                data.put("bytesSent", binary.length);
                // Same locality precedence as the queued path: ip, then city, region, country.
                if (otherPeer != null) {
                    if (otherPeer.getIP() == 1) {
                        data.put("ip", binary.length);
                    } else if (otherPeer.getCity() == 1) {
                        data.put("city", binary.length);
                    } else if (otherPeer.getRegion() == 1){
                        data.put("region", binary.length);
                    } else if (otherPeer.getCountry() == 1) {
                        data.put("country", binary.length);
                    }
                }
                this.factory.factoryDraribex().getAnalyticsService().totalDataSent(data);
                this.factory.factoryDraribex().getAnalyticsService().setP2PSentLastPeriod(true);

            } catch(Exception e) {
                this.logger.error(C.MESSAGE_QUEUE, "Error while sending DataChannel binary message to peer "+ this.peerID + ": "+e.getMessage());
                e.printStackTrace();
            }

        }
    }

}
