/*
 * Stores the bytes of one quality level in one of two forms. One is a whole payload that
 * registerData copies in, with its length becoming size. The other is a list of sub-ranges whose
 * declared sizes add up in subDataSize while their bytes are appended to an output stream.
 * clearDataOutputStream drops that stream and getDataOutputStream rebuilds it on demand, so
 * callers should reach it through the getter. Each instance gets its own read-write lock for
 * callers to use, but no method here takes it.
 */
package com.draribex.plugin.p2pcom.models.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class QualityData {
    public String name;
    public long size;
    public byte[] data = null;
    public ArrayList<SubVideoData> subData;
    public long subDataSize = 0;
    public String storageUrl;
    public ByteArrayOutputStream dataOutputStream;
    public ReadWriteLock lock;

    public QualityData(String name, long size) {
        this.name = name;
        this.size = size;
        this.data = null;
        this.subData = new ArrayList<>();
        this.dataOutputStream = new ByteArrayOutputStream();
        this.lock = new ReentrantReadWriteLock();
    }

    /**
     * size keeps its default of 0 until registerData or setSize sets it.
     */
    public QualityData(String name) {
        this.name = name;
        this.subData = new ArrayList<>();
        this.dataOutputStream = new ByteArrayOutputStream();
        this.lock = new ReentrantReadWriteLock();
    }

    public void registerData(byte[] data) {
        // On garde un clone de la data
        this.data = data.clone();
        // size follows the copied array's length and replaces any size given to the constructor.
        this.size = data.length;
    }

    public void addSubData (SubVideoData subData, byte[] data) {
        this.subData.add(subData);
        // subDataSize grows by the size declared on the SubVideoData rather than by data.length,
        // so the two totals can differ.
        this.subDataSize += subData.getSize();
        try {
            // Writes are serialised on the stream object itself, a fresh one after
            // clearDataOutputStream.
            synchronized (getDataOutputStream()) {
                this.dataOutputStream.write(data);
            }
        } catch (IOException e) {
        }
    }

    public long getSize() {
        return size;
    }

    public byte[] getData() {
        return data;
    }

    public ArrayList<SubVideoData> getSubData() {
        return subData;
    }

    public long getSubDataSize() {
        return subDataSize;
    }

    public String getStorageUrl() {
        return storageUrl;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStorageUrl(String storageUrl) {
        this.storageUrl = storageUrl;
    }

    public void setSubDataSize(long subDataSize) {
        this.subDataSize = subDataSize;
    }

    public void getMemory() {

    }

    public ByteArrayOutputStream getDataOutputStream() {
        // Rebuilds the stream after clearDataOutputStream has nulled it, so the first write after
        // a clear starts from an empty buffer.
        if (this.dataOutputStream == null) {
            this.dataOutputStream = new ByteArrayOutputStream();
        }
        return dataOutputStream;
    }

    public void clearDataOutputStream() {
        if (this.dataOutputStream != null) {
            // reset discards the buffered bytes before the reference is dropped.
            this.dataOutputStream.reset();
            this.dataOutputStream = null;
        }

    }
}
