/*
 * Reacts to WebRTC data channel events for one remote peer. Incoming messages are copied and
 * handed to the message service on a private single-thread executor. Buffered-amount changes
 * update the peer's message queue and let it send more once the channel's buffer is low. A
 * transition to OPEN clears the manager's first-in-group flag and announces the peer as added.
 * release shuts the executor down.
 */
package com.draribex.plugin.p2pcom.connection;

import com.draribex.plugin.p2pcom.Events.Events;
import com.draribex.plugin.p2pcom.message.MessageQueue;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.webrtc.DataChannel;

public class DraribexDataChannelObserver implements DataChannel.Observer {
    private final P2PFactory factory;
    private final String remotePeerID;
    private final DraribexPeerConnection connection;
    private final Events events;
    /**
     * Threshold of 5 * 1024 * 1024 = 5,242,880 bytes. At or below it, each buffer change triggers
     * sendQueueData; above it, the queue only records the amount.
     */
    long lowBufferedAmount = 5 * 1024 * 1024; 
	private final ExecutorService executor;

	
    public DraribexDataChannelObserver(String remotePeerID, P2PFactory factory, DraribexPeerConnection connection) {
        this.factory = factory;
		this.remotePeerID = remotePeerID;
        this.connection = connection;
        this.events = factory.getEvents();
        // One worker thread per observer, so messages from this peer reach receiveMessage one at a
        // time and in arrival order; the thread lives until release shuts it down.
        this.executor = Executors.newSingleThreadExecutor();
        
    }
	
	
	/**
	 * Prefers the channel's live bufferedAmount over the callback argument, falling back to the
	 * argument if there is no channel or reading it throws. Example: an argument of 6 MiB with a
	 * live value of 4 MiB gives 4 MiB, which is stored in the queue and, being under the
	 * threshold, triggers sendQueueData. Does nothing without a connection or queue.
	 */
	@Override
    public void onBufferedAmountChange(long bufferedAmountParam) {
        try {
            if (this.connection != null && this.connection.getMessageQueue() != null) {
                MessageQueue queue = this.connection.getMessageQueue();
                long bufferedAmount = bufferedAmountParam;
                if (this.connection.getDataChannel() != null) {
                    try {
                        bufferedAmount = this.connection.getDataChannel().bufferedAmount();
                    } catch (Exception e) {
                        MyLogger.error(C.DATA_CHANNEL, "Error accessing DataChannel bufferedAmount for peer " + remotePeerID + ": " + e.getMessage());
                        e.printStackTrace();
                    }
                    }
                // The amount is recorded on every call, before the threshold check, so the queue's
                // view stays current even when nothing is sent.
                queue.setCurrentBufferAmount(bufferedAmount);
                    if (bufferedAmount <= lowBufferedAmount) {
                        MyLogger.trace(C.DATA_CHANNEL, "Buffered amounted in dataChannel with peer " + remotePeerID + " : " + bufferedAmountParam + "/" + bufferedAmount);
                        queue.sendQueueData();
                    }
                }
            } catch (Exception e) {
            MyLogger.error(C.DATA_CHANNEL, "Error in onBufferedAmountChange for DataChannel with peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }
    }
	
    /**
     * Works on the caller's thread only long enough to copy the payload and enqueue a task;
     * receiveMessage runs later on the executor.
     */
    @Override
    public void onMessage(DataChannel.Buffer buffer) {
    try {
        MyLogger.trace(C.DATA_CHANNEL, "Message receive from : " + remotePeerID);
        final ByteBuffer data = buffer.data;
        // Copies the remaining bytes so the queued task holds its own array rather than the
        // ByteBuffer passed to this callback.
        final byte[] messageBytes = new byte[data.remaining()];
        data.get(messageBytes);
        MyLogger.trace(C.DATA_CHANNEL, "[DataChannelObserver] Start laucnhing thread to treat message : " + remotePeerID);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                factory.getMessageService().receiveMessage(remotePeerID,messageBytes);
            }
        });
        MyLogger.trace(C.DATA_CHANNEL, "End launching thread to treat message : " + remotePeerID);
        } catch (Exception e) {
            MyLogger.error(C.DATA_CHANNEL, "Error in onMessage for DataChannel with peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }
    }
	
    /**
     * Logs every readable state but acts only on OPEN and CLOSED; if the channel is missing or its
     * state can't be read, nothing else happens.
     */
    @Override
    public void onStateChange() {
     try{
        if(this.connection.getDataChannel() != null) {
            DataChannel.State channelState;
                try {
                    channelState = this.connection.getDataChannel().state();
                    MyLogger.debug(C.DATA_CHANNEL, "Data Channel state changed : " + channelState);
                } catch (Exception e) {
                    MyLogger.error(C.DATA_CHANNEL, "Error accessing DataChannel state for peer " + remotePeerID + ": " + e.getMessage());
                    e.printStackTrace();
                    return;
                }
            if (channelState == DataChannel.State.OPEN) {
                // Clearing this flag means that if this peer later disconnects and no peers
                // remain, disconnect will ask the tracker for a new group.
                this.factory.getPeersConnectionManager().setFirstInGroup(false);
                MyLogger.debug(C.DATA_CHANNEL, "Channel Connected with " + remotePeerID);
                // The event payload is a list of change maps, here one entry with modification add
                // and the peer's uuid; disconnect emits the same shape with delete.
                ArrayList<HashMap < String, String >> changes =new ArrayList<HashMap < String, String >>();
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("modification", "add");
                data.put("uuid", remotePeerID);
                changes.add(data);
                events.getEventsP2PLoader().emit("peerConnectedRefreshed", changes);
            } else if (channelState == DataChannel.State.CLOSED) {
                MyLogger.debug(C.DATA_CHANNEL, "Channel closed with " + remotePeerID);
            }
        }
    } catch (Exception e) {
        MyLogger.error(C.DATA_CHANNEL, "Error in onStateChange for DataChannelObserver: " + e.getMessage());
        e.printStackTrace();
    }

    }

	/**
	 * Stops accepting tasks and waits up to two seconds for queued messages to finish. It then
	 * calls shutdownNow, which interrupts the running task and drops any still queued.
	 */
	public void release()
	{
		try {
			if (this.executor != null && !this.executor.isShutdown()) {
				this.executor.shutdown();
				if (!this.executor.awaitTermination(2, TimeUnit.SECONDS)) {
					MyLogger.debug("DataChannel", "Executor did not terminate in the specified time.");
					this.executor.shutdownNow();
				}
			}
		} catch (Exception e) {
			MyLogger.error("Datachannel", "Error releasing executor for DataChannelObserver with peer " + remotePeerID + ": " + e.getMessage());
			e.printStackTrace();
		}
	}
}
