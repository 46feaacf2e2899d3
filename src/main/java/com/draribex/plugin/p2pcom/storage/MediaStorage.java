/*
 * Keeps downloaded media segments in memory, keyed by video URL, media type, segment number and
 * quality, and keeps a running byte total of what they hold against a budget taken from the device
 * memory class and a settings cap. The post methods build the nested VideoData, MediaData,
 * SegmentData and QualityData chain on demand, store whole or partial bytes under each quality's
 * write lock, and announce each write through factory.getSendVideoData().publishData. Trimming
 * removes either the lowest-numbered segments of one URL and media type or the oldest segment
 * overall, and subtracts their usage from usedMemorySizeInBytes. MemoryClassChecker runs on its
 * own scheduler thread about once a second, lowering or raising maxMemoryBytes from JVM heap
 * headroom and trimming video for lastUrl. The post methods, keepNumberSegments,
 * removeOldestSegment and deleteSegmentAndAbove synchronize on this instance, and the deallocate
 * methods empty the pool of preallocated blocks before evicting any segment.
 */
package com.draribex.plugin.p2pcom.storage;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.draribex.plugin.p2pcom.models.Range;
import com.draribex.plugin.p2pcom.models.storage.MediaData;
import com.draribex.plugin.p2pcom.models.storage.QualityData;
import com.draribex.plugin.p2pcom.models.storage.SegmentData;
import com.draribex.plugin.p2pcom.models.storage.SubVideoData;
import com.draribex.plugin.p2pcom.models.storage.VideoBlock;
import com.draribex.plugin.p2pcom.models.storage.VideoData;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;
import com.draribex.plugin.utils.Util;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MediaStorage {

    /**
     * Default count for keepNumberSegments when it is given zero or less; reset reads it from the
     * general settings.
     */
    public int segmentsToKeep;
    /**
     * Four-level store: URL to VideoData, then media type to MediaData, segment number to
     * SegmentData and quality to QualityData. release sets it to null.
     */
    public ConcurrentHashMap<String, VideoData> videos;
    /**
     * Current byte budget the trims compare usedMemorySizeInBytes against. It starts equal to
     * memoryClassBytes, the checker lowers it in 5 MiB steps under heap pressure and raises it
     * back toward memoryClassBytes when there is room.
     */
    public int maxMemoryBytes;
    /**
     * Number of blockSize blocks in preAllocationPc of the initial budget, set once in the
     * constructor.
     */
    public int bufferCapacity = 0;

    /**
     * Incremented when a post method creates a SegmentData, decremented by keepNumberSegments and
     * deleteSegmentAndAbove.
     */
    public int segmentCount = 0;
    public P2PFactory factory;

    /**
     * 15 × 1060 = 15,900 bytes, the unit the allocate and deallocate methods convert byte amounts
     * into.
     */
    public int blockSize = 15*1060;
    /**
     * Share of the initial budget that bufferCapacity represents.
     */
    public float preAllocationPc=0.25f;
    /**
     * Pool of preallocated blocks; the deallocate methods take from it before they evict stored
     * segments.
     */
    public BlockingQueue<VideoBlock> preallocatedBlocks = new LinkedBlockingQueue<>();

    public MemoryClassChecker checker;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * URL from the latest postData call; release, onMemoryClassChanged and the checker trim only
     * this video.
     */
    public String lastUrl = "";



    /**
     * Ceiling maxMemoryBytes may grow back to: memoryClassMb converted to bytes.
     */
    public int memoryClassBytes;

    /**
     * Memory class in MB after the settings cap; onMemoryClassChanged compares new classes against
     * this capped value.
     */
    public int memoryClassMb;

    /**
     * Running total kept by hand, never recomputed from the map, so every path that adds or drops
     * bytes has to adjust it itself.
     */
    public long usedMemorySizeInBytes = 0;

    public MyLogger logger;

    /**
     * Constant false, so log never writes; only the message strings are built.
     */
    public final boolean LOG_PERMIT = false;
    public  final String LOG_PREFIX="[MEMORY]";





    /**
     * Sizes the budget from the device and starts the checker thread, so release is needed to stop
     * it.
     */
    public MediaStorage(P2PFactory factory) {
        this.factory =factory;
        logger = this.factory.myLogger();
        // reset reads segmentsToKeep through factory, so the factory has to be assigned first.
        reset();
        log("MEMORY CONFIGURATION");
        log("Bloc size : "+blockSize);
        log("Percent of memory use : "+preAllocationPc);

        log("*************************************************");
        log("INIT MEMORY ALLOCATION STARTED");
        Context context = this.factory.factoryDraribex().getContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Both memory classes are in MB; the larger one is the starting point.
        int memoryClass = Math.max(activityManager.getMemoryClass(), activityManager.getLargeMemoryClass());
        memoryClassMb = Math.min(this.factory.factoryDraribex().getGeneralSettings().getMaxMemoryAllocation(),memoryClass);

        // Example: a capped class of 256 MB gives 256 × 1024 × 1024 = 268,435,456 bytes for both
        // the budget and its ceiling.
        maxMemoryBytes=memoryClassMb*1024*1024;
        memoryClassBytes=memoryClassMb*1024*1024;
        // Continuing the example: 268,435,456 × 0.25 = 67,108,864 bytes, divided by 15,900 is
        // 4,220.68, which rounds to 4,221 blocks.
        bufferCapacity=Math.round((maxMemoryBytes*preAllocationPc)/blockSize);
        log("Starting memory class : "+memoryClass);
        log("Max Memory in B : "+maxMemoryBytes);
        log("Buffer capacity : "+bufferCapacity);
        log("INIT MEMORY ALLOCATION ENDED");

        log("*************************************************");



        // start schedules checkMemory with zero initial delay, so the first check may run before
        // the constructor returns.
        checker = new MemoryClassChecker(activityManager, this);
        checker.start();

    }

    /**
     * Rounds down to whole blocks: 40,000 bytes / 15,900 = 2.52 gives 2 blocks, and the remaining
     * 8,200 bytes add nothing; anything under one block adds none.
     */
    public final void allocateMemory(int memoryToAdd) {
        log("ALLOCATING "+memoryToAdd+" BYTES FROM MEMORY");
        int blockToAdd = (int) Math.floor((double) memoryToAdd / blockSize);
        log("Block to add : "+blockToAdd);

        for (int i = 0; i < blockToAdd; i++) {
            VideoBlock block = new VideoBlock();
            preallocatedBlocks.add(block);
        }

        log("ENDING MEMORY ALLOCATION WITH "+blockToAdd * bufferCapacity+"BYTES ADDED");
    }

    /**
     * Rounds up: 40,000 bytes gives ceil(2.52) = 3 blocks. The pool alone is used only when it
     * holds strictly more than that; with exactly 3 the clearing path runs and frees the same
     * 47,700 bytes by emptying the queue. Freed pool blocks do not change usedMemorySizeInBytes;
     * only segment evictions lower it.
     */
    public final void deallocateMemory(int memoryToFree) {
        log("DEALLOCATING "+memoryToFree+" BYTES FROM MEMORY");
        double blockToFree = Math.ceil((double) memoryToFree / blockSize);
        log("Block to delete : "+blockToFree);
        if(preallocatedBlocks.size()>blockToFree) {
            log("Deleting : "+blockToFree + " block from preallocated buffer");
            for (int i = 0; i < blockToFree; i++) {
                preallocatedBlocks.poll(); // Libération des blocs
            }
            log("ENDING MEMORY DEALLOCATION WITH "+blockToFree * blockSize+"BYTES FREED");
            return;
        }

            // Counts the pool at blockSize per block before the clear empties it.
            long memoryFreed = (long) preallocatedBlocks.size() * blockSize;

            log("Not enough block in preallocated buffer, clearing it for "+preallocatedBlocks.size()+" blocks");
            preallocatedBlocks.clear(); // Vide le buffer
            log(memoryFreed+"on "+memoryToFree+"bytes have been freed by clearing preallocated buffer");
            // Stops once enough has been freed, once usage plus the request fits under
            // maxMemoryBytes, or once removing the oldest segment frees nothing.
            while (memoryFreed < memoryToFree && usedMemorySizeInBytes+memoryToFree > maxMemoryBytes) {

                log("Deleting oldest segment");

                // removeOldestSegment chooses across every video and media type; a return of 0
                // means nothing was left to remove and ends the loop.
                long freedMemory = removeOldestSegment();
                if (freedMemory == 0)
                    break;
                memoryFreed +=  freedMemory;
                log(memoryFreed+" on "+memoryToFree+" bytes have been freed by deleting oldest segment");

            }

        log("ENDING MEMORY DEALLOCATION WITH "+memoryFreed+"BYTES FREED");

    }

    /**
     * Same steps as deallocateMemory; videoUrl and mediaType appear only in log messages, and the
     * segments evicted are the oldest across all videos, not only this one.
     */
    public final void deallocateForSegment(String videoUrl, MediaData.MediaType mediaType, int memoryToAdd) {
        log("DEALLOCATING "+memoryToAdd+" BYTES FROM MEMORY TO ADD NEW SEGMENT");
        double blocksToFree = Math.ceil((double) memoryToAdd / blockSize);
        log("Block to delete : "+blocksToFree);
        if(preallocatedBlocks.size()>blocksToFree) {
            log("Deleting : "+blocksToFree + " block from preallocated buffer");
            for (int i = 0; i < blocksToFree; i++) {
                preallocatedBlocks.poll(); // Supprime les blocs préalloués
            }
            log("ENDING MEMORY DEALLOCATION WITH "+blocksToFree * blockSize+"BYTES FREED");
            return;
        }
        // When the queue holds exactly blocksToFree blocks, clearing it frees enough.
        if(preallocatedBlocks.size()<=blocksToFree) {

            long memoryFreed = (long) preallocatedBlocks.size() * blockSize;

            log("Not enough block in preallocated buffer, clearing it for "+preallocatedBlocks.size()+" blocks");
            preallocatedBlocks.clear();
            log(memoryFreed+"on "+memoryToAdd+"bytes have been freed by clearing preallocated buffer");
            while (memoryFreed < memoryToAdd && usedMemorySizeInBytes+memoryToAdd > maxMemoryBytes) {

                log("Deleting oldest "+mediaType+" segment for "+videoUrl);

                long freedMemory = removeOldestSegment();
                if (freedMemory == 0)
                    break;
                memoryFreed +=  freedMemory;
                log(memoryFreed+" on "+memoryToAdd+" bytes have been freed by deleting oldest segment");

            }

            log("ENDING MEMORY DEALLOCATION WITH "+memoryFreed+"BYTES FREED");

        }
    }

    /**
     * First scans every segment of every video and media type for the earliest createdAt, then
     * looks it up again and removes it. Since before is strict, a tie keeps whichever segment the
     * iteration met first. Returns the removed segment's getMemoryUsage after subtracting it from
     * usedMemorySizeInBytes, or 0 when the map is empty or holds no segments.
     */
    public final synchronized long removeOldestSegment(){
        if (videos.isEmpty())
            return 0;


        Double oldestSegment = null;
        String oldestVideoUrl = "";
        MediaData.MediaType oldestMediaType = null;
        Date oldestDate = null;

        for (Map.Entry<String, VideoData> videoEntry : videos.entrySet()) {
            VideoData videoData = videoEntry.getValue();

            for (Map.Entry<MediaData.MediaType, MediaData> mediaEntry : videoData.mediasData.entrySet()) {
                MediaData mediaData = mediaEntry.getValue();

                for (Map.Entry<Double, SegmentData> segmentEntry : mediaData.segmentsData.entrySet()) {
                    SegmentData segment = segmentEntry.getValue();
                    Date segmentDate = segment.createdAt;

                    if (oldestDate == null || segmentDate.before(oldestDate)) {
                        oldestDate = segmentDate;
                        oldestSegment = segmentEntry.getKey();
                        oldestVideoUrl = videoEntry.getKey();
                        oldestMediaType = mediaEntry.getKey();
                    }
                }
            }
        }

        long freedMemory  = 0;
        // Each level is fetched again by key; if the entry has gone in the meantime, remove
        // returns null and 0 is returned with nothing subtracted.
        if (oldestSegment != null && oldestVideoUrl != null && oldestMediaType != null) {
            VideoData videoData = videos.get(oldestVideoUrl);
            if (videoData != null) {
                MediaData mediaData = videoData.mediasData.get(oldestMediaType);
                if (mediaData != null) {
                    SegmentData removedSegment = mediaData.segmentsData.remove(oldestSegment);
                    if (removedSegment != null) {
                        freedMemory  = removedSegment.getMemoryUsage();
                        this.usedMemorySizeInBytes -= freedMemory;

                    }
                }
            }
        }
        return freedMemory;

    }

    /**
     * Installs a new empty map and rereads segmentsToKeep; the constructor calls it before the
     * budget is computed.
     */
    public void reset() {
        videos = new ConcurrentHashMap<>();
        this.segmentsToKeep = factory.factoryDraribex().getGeneralSettings().getNumberOfSegmentsToKeep();

    }

    /**
     * Removes a single quality entry; returns quietly when the URL, media type or segment is
     * absent, and swallows any exception. It takes no lock.
     */
    public void deleteQuality(String videoUrl, MediaData.MediaType mediaType, int quality, double segment) {
        try {
            VideoData videoData = videos.get(videoUrl);
            if (videoData == null)
                return;
            MediaData mediaData = videoData.mediasData.get(mediaType);
            if (mediaData == null)
                return;
            SegmentData segmentData = mediaData.segmentsData.get(segment);
            if (segmentData != null)
                segmentData.qualitiesData.remove(quality);
        } catch (Exception ignored) {

        }
    }

    /**
     * Removes every segment of this URL and media type whose number is at least segment: with 4.0,
     * 5.0 and 6.0 stored and segment 5.0, only 4.0 remains. Each removal decrements segmentCount
     * and subtracts usage only while each is above zero. Only NullPointerException is caught.
     */
    public synchronized void deleteSegmentAndAbove(MediaData.MediaType mediaType, String videoUrl, double segment) {
        try {
            if (videos.isEmpty())
                return;

            // Matches the key with equals while walking all entries, so at most one video is
            // processed.
            for (Map.Entry<String, VideoData> videoEntry : videos.entrySet()) {
                // Conditions preliminaires
                if (!videoEntry.getKey().equals(videoUrl))
                    continue;

                MediaData mediaData = videoEntry.getValue().mediasData.get(mediaType);
                if (mediaData == null)
                    continue;

                for (Map.Entry<Double, SegmentData> segmentEntry : mediaData.segmentsData.entrySet()) {
                    if (segmentEntry.getKey() >= segment){
                        mediaData.segmentsData.remove(segmentEntry.getKey());
                        if(segmentCount>0)
                            segmentCount--;
                        if(usedMemorySizeInBytes>0)
                        this.usedMemorySizeInBytes-=segmentEntry.getValue().getMemoryUsage();
                    }
                }
            }
        }catch (NullPointerException e){

        }
    }

    // Recupere la donnee d'un segment
    public QualityData getData(MediaData.MediaType mediaType, String videoUrl, double segment, int quality) {
        // Conditions preliminaires
        VideoData videoData = videos.get(videoUrl);
        // Each level returns null when absent, so a null result does not say which level was
        // missing.
        if (videoData == null)
            return null;
        MediaData mediaData = videoData.mediasData.get(mediaType);
        if (mediaData == null)
            return null;
        SegmentData segmentData = mediaData.segmentsData.get(segment);
        if (segmentData == null)
            return null;

        return segmentData.qualitiesData.get(quality);
    }

    /**
     * Lists the byte ranges, both ends inclusive, still missing for a quality that is being filled
     * part by part. A null result means a level is absent or the quality already holds complete
     * data; an empty list means the parts cover the whole size.
     */
    public ArrayList<Range> getDataMissing(MediaData.MediaType mediaType, String videoUrl, double segment, int quality) {

        VideoData videoData = videos.get(videoUrl);
        if (videoData == null)
            return null;
        MediaData mediaData = videoData.mediasData.get(mediaType);
        if (mediaData == null)
            return null;
        SegmentData segmentData = mediaData.segmentsData.get(segment);
        if (segmentData == null)
            return null;
        QualityData qualityData = segmentData.qualitiesData.get(quality);
        // Non-null, non-empty data counts as complete and gives the same null as an absent
        // quality.
        if (qualityData == null || (qualityData.getData() != null && qualityData.getData().length > 0))
            return null;

        long maxSize = qualityData.getSize();
        ArrayList<SubVideoData> subData = qualityData.getSubData();

        ArrayList<Range> notInMemory = new ArrayList<>();
        long nextStart = 0;
        // Sorts the list returned by getSubData in place, by SubVideoData's natural order, so the
        // scan meets parts by ascending start.
        Collections.sort(subData);
        for (SubVideoData subVideoData : subData) {
            // getEnd acts as an exclusive end: parts [0,300) and [500,700) with size 1000 give
            // gaps [300,499] and [700,999].
            if (nextStart < subVideoData.getStart()) {
                notInMemory.add(new Range(nextStart,subVideoData.getStart()-1));
            }
            // An overlapping part is only logged; the scan goes on with nextStart set to that
            // part's end.
            if (nextStart > subVideoData.getStart()) {
                Log.wtf("DRARIBEX", "[VIDEO_STORAGE] data compos\u00e9e bizarrement, mais \u00e7a ne doit pas arriver");
            }
            nextStart = subVideoData.getEnd();
        }
        // With no parts and a positive size the result is the single range [0, size-1]; a size of
        // zero or less yields an empty list.
        if (nextStart < maxSize) {
            notInMemory.add(new Range(nextStart,maxSize-1));
        }
        return notInMemory;
    }
    /**
     * This method retrieves the first available segment that is greater than or equal to the given endSegment.
     * If no such segment exists, it returns -1.
     *
     * @param mediaType the type of media (audio/video) for the segment.
     * @param videoUrl the URL of the video.
     * @param endSegment the minimum segment number to start searching from.
     * @return the segment number, or -1 if no segment is found.
     */
    public double getFirstAfter(MediaData.MediaType mediaType, String videoUrl, double endSegment) {
        // Returns the first match in segmentsData's key iteration order, which is the smallest
        // qualifying number only if that map iterates keys in ascending order; no keys gives -1.
        Double[] availableSegments = this.getListOfSegment(videoUrl, mediaType);
        for (double availableSegment : availableSegments) {
            if (availableSegment >= endSegment)
                return availableSegment;
        }

        return -1;
    }

    /**
     * This method retrieves a list of segment numbers for a given video URL and media type.
     * It returns an empty array if no segments are available.
     *
     * @param videoUrl the URL of the video.
     * @param mediaType the type of media (audio/video).
     * @return an array of segment numbers.
     */
    public Double[] getListOfSegment(String videoUrl, MediaData.MediaType mediaType) {
        Double[] array = new Double[0];

        // check if the video exists
        if (videos.get(videoUrl) != null && videos.get(videoUrl).mediasData.get(mediaType) != null) {
            // Copies the keys into a new array, so callers walk a snapshot that later removals do
            // not change.
            array = videos.get(videoUrl).mediasData.get(mediaType).segmentsData.keySet().toArray(new Double[0]);
        }

        return array;
    }

    /**
     * Maps each segment strictly greater than startSegment to its quality-to-size map: with 3.0,
     * 4.0 and 5.0 stored and startSegment 4, only 5.0 is returned. Returns null instead of an
     * empty map when nothing qualifies or the URL or media type is missing.
     */
    public HashMap<Double, HashMap<Integer, Long>> getSegmentsList(MediaData.MediaType mediaType, String videoUrl, long startSegment) {

        VideoData videoData = videos.get(videoUrl);
        if (videoData == null)
            return null;
        MediaData mediaData = videoData.mediasData.get(mediaType);
        if (mediaData == null)
            return null;

        HashMap<Double, HashMap<Integer, Long>> segmentsList = new HashMap<>();
        Double[] listOfSegment = getListOfSegment(videoUrl, mediaType);

        for (Double segment : listOfSegment) {
            SegmentData segmentData = mediaData.segmentsData.get(segment);

            // A segment can be removed between the snapshot and this lookup.
            if (segmentData == null)
                continue;

            if (segment <= startSegment)
                continue;

            HashMap<Integer, Long> quality = new HashMap<>();
            for (Map.Entry<Integer, QualityData> entry : segmentData.qualitiesData.entrySet()) {
                QualityData q = entry.getValue();
                // Null quality values are skipped, so a listed segment can carry an empty map.
                if (q != null) {
                    quality.put(entry.getKey(), q.getSize());
                }
            }

            segmentsList.put(segment, quality);
        }

        if (segmentsList.isEmpty())
            return null;
        else

            return segmentsList;
    }

    // Garde le nombre de segments souhaite
    public synchronized void keepNumberSegments(MediaData.MediaType mediaType, String videoUrl, int necessarySegments) {
        // Any exception is logged and printed, and the segments removed before it stay removed.
        try {
            VideoData videoData = videos.get(videoUrl);
            if (videoData == null)
                return;
            // Conditions preliminaires
            MediaData mediaData = videoData.mediasData.get(mediaType);
            if (mediaData == null)
                return;
            // Zero or negative means segmentsToKeep; release and the other trims that pass 0 rely
            // on this.
            if (necessarySegments <= 0)
                necessarySegments = segmentsToKeep;

            // S'il y a trop de segments
            Set<Double> keys = mediaData.segmentsData.keySet();
            // Non-null keys sorted ascending, so eviction removes the lowest segment numbers first
            // whatever their createdAt, unlike removeOldestSegment.
            LinkedList<Double> sortedSegments = new LinkedList<>();
            for (Double key : keys) {
                if (key != null)
                    sortedSegments.add(key);
            }
            Collections.sort(sortedSegments);

            // Removes while there are too many segments or usage is over budget, but never the
            // last one. With 8 segments, keep 5 and usage under budget, the 3 lowest go; with 5
            // segments and usage over budget, removal goes on until usage fits or one remains.
            while ( (sortedSegments.size() > necessarySegments  || usedMemorySizeInBytes > maxMemoryBytes ) && sortedSegments.size() > 1) {
                Double segment = sortedSegments.removeFirst();
                SegmentData segmentData = mediaData.segmentsData.get(segment);
                if (segmentData != null)
                {
                    usedMemorySizeInBytes -= segmentData.getMemoryUsage();
                    // Usage is subtracted and sub-data cleared before the entry leaves the map.
                    segmentData.clearSubData();
                }
                mediaData.segmentsData.remove(segment);
                // Decremented even when the entry was already null.
                segmentCount-=1;
            }
        } catch (Exception e) {
            // Gestion des exceptions
            MyLogger.error("MediaStorage", "Error in keepNumberSegments: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Stores complete bytes for a quality only once: if data is already present, the new bytes are
     * ignored, only the storage URL changes, and the quality is still published again. The publish
     * call runs after the write lock is released, and the outer catch swallows every exception,
     * publish included.
     */
    public synchronized void postData(MediaData.MediaType mediaType, String videoUrl, double segment, int quality, byte[] data, String storage) {

        try {
            // Set first, so the checker and release target this video even if a later step fails.
            lastUrl=videoUrl;

            VideoData videoData = videos.get(videoUrl);
            // si la video n'a pas encore été enregistre
            if (videoData == null) {
                videoData = new VideoData(videoUrl);
                videos.put(videoUrl, videoData);
            }
            MediaData mediaData = videoData.mediasData.get(mediaType);
            // si le média n'a pas encore été enregistre
            if (mediaData == null) {
                mediaData = new MediaData();

                videoData.mediasData.put(mediaType, mediaData);
            }
            SegmentData segmentData = mediaData.segmentsData.get(segment);
            // si le segment n'a pas encore été enregistre
            if (segmentData == null) {
                segmentData = new SegmentData();
                segmentCount++;

                mediaData.segmentsData.put(segment, segmentData);
            }

            QualityData qualityData = segmentData.qualitiesData.get(quality);
            // si dans la qualité donnee non plus y a rien
            if (qualityData == null) {
                // The identifier is plain concatenation of URL, double segment and int quality:
                // "v" + 3.0 + 720 gives "v3.0720".
                qualityData = new QualityData(videoUrl+segment+quality);
                segmentData.qualitiesData.put(quality, qualityData);
            }
            // Held across trimming, sub-data clearing and registration, so keepNumberSegments and
            // removeSubData run with both the monitor and this lock held.
            qualityData.lock.writeLock().lock();

            try {

                // Trimming inside this branch runs before this write's length is added to
                // usedMemorySizeInBytes, so it reacts only to usage from earlier data.
                if (qualityData.getData() == null) {


                    // on garde un nombre de segments


                    keepNumberSegments(mediaType, videoUrl, segmentsToKeep);

                    // Frees the partial parts of every other segment of this media type except
                    // those with a subscription, once complete bytes are about to be stored here.
                    removeSubData(mediaType, videoUrl, segment);
                    qualityData.registerData(data);
                    usedMemorySizeInBytes+=data.length;
                }
                // Overwritten on every call, including when the data was already present.
                qualityData.setStorageUrl(storage);


            } catch (Exception e) {
                MyLogger.error("VideoStorage", "Error in postData: " + e.getMessage());
            } finally {
                qualityData.lock.writeLock().unlock();
            }
            
            
            // On ajoute le segment par P2P



            factory.getSendVideoData().publishData(mediaType,videoUrl,segment,quality,qualityData,qualityData.getStorageUrl(),false,null,0);
        } catch (Exception ignored) {

        }
    }

    /**
     * Stores one received part; the chain is built as in postData, but a new quality starts with
     * maxSize. With no outer catch, exceptions from the lookups or from publishData reach the
     * caller; only the locked block's exceptions are logged. Publishes with the partial flag set,
     * the part's bytes and the sub-data size from before this part.
     */
    public synchronized void postPartialData(MediaData.MediaType mediaType, String videoUrl, double segment, int quality, SubVideoData receivePart, long maxSize, String storage,byte[] data) {

        VideoData videoData = videos.get(videoUrl);
        // si la video n'a pas encore été enregistre
        if (videoData == null) {
            videoData = new VideoData(videoUrl);
            videos.put(videoUrl, videoData);
        }
        MediaData mediaData = videoData.mediasData.get(mediaType);
        // si le média n'a pas encore été enregistre
        if (mediaData == null) {
            mediaData = new MediaData();
            videoData.mediasData.put(mediaType, mediaData);
        }
        SegmentData segmentData = mediaData.segmentsData.get(segment);
        // si le segment n'a pas encore été enregistre
        if (segmentData == null) {
            segmentData = new SegmentData();
            segmentCount++;

            mediaData.segmentsData.put(segment, segmentData);
        }

        QualityData qualityData = segmentData.qualitiesData.get(quality);
        // si dans la qualité donnee non plus y a rien
        if (qualityData == null) {
            qualityData = new QualityData(videoUrl+segment+quality, maxSize);
            segmentData.qualitiesData.put(quality, qualityData);
        }
        qualityData.lock.writeLock().lock();

        long previousSubDataSize = 0;
        try {
            // The size only grows: a negative value is taken as unknown and replaced, and a stored
            // 50,000 stays when a part announces 40,000.
            if (qualityData.getSize() < 0 || maxSize > qualityData.getSize()) {
                qualityData.setSize(maxSize);
            }
            // This is the sub-data size before this part is added, and it is what publishData
            // receives.
            previousSubDataSize = qualityData.getSubDataSize(); // On lit AVANT d'ajouter
            qualityData.addSubData(receivePart,data);
            qualityData.setStorageUrl(storage);
        } catch (Exception e) {
            MyLogger.error("VideoStorage", "Error in postPartialData: " + e.getMessage());
        } finally {
            qualityData.lock.writeLock().unlock();
        }
        // Added after the quality lock is released but still under the storage monitor.
        usedMemorySizeInBytes+=receivePart.getSize();



        factory.getSendVideoData().publishData(mediaType,videoUrl,segment,quality,qualityData,qualityData.getStorageUrl(),true,data,previousSubDataSize);

    }

    /**
     * Announces a total size without any bytes, building the chain as needed and applying the same
     * grow-only size rule. Every exception is swallowed.
     */
    public synchronized void postPartialDataSize(MediaData.MediaType mediaType, String videoUrl, double segment, int quality, long size, String storage) {
        try {

            VideoData videoData = videos.get(videoUrl);
            // si la video n'a pas encore été enregistre
            if (videoData == null) {
                videoData = new VideoData(videoUrl);
                videos.put(videoUrl, videoData);
            }
            MediaData mediaData = videoData.mediasData.get(mediaType);
            // si le média n'a pas encore été enregistre
            if (mediaData == null) {
                mediaData = new MediaData();
                videoData.mediasData.put(mediaType, mediaData);
            }
            SegmentData segmentData = mediaData.segmentsData.get(segment);
            // si le segment n'a pas encore été enregistre
            if (segmentData == null) {
                segmentData = new SegmentData();
                segmentCount++;

                mediaData.segmentsData.put(segment, segmentData);
            }

            QualityData qualityData = segmentData.qualitiesData.get(quality);
            // si dans la qualité donnee non plus y a rien
            if (qualityData == null) {
                qualityData = new QualityData(videoUrl+segment+quality, size);
                segmentData.qualitiesData.put(quality, qualityData);
            }
            qualityData.lock.writeLock().lock();

            try {
                if (qualityData.getSize() < 0 || size > qualityData.getSize()) {
                    qualityData.setSize(size);
                }
                qualityData.setStorageUrl(storage);
            } catch (Exception e) {
                MyLogger.error("VideoStorage", "Error in postPartialDataSize: " + e.getMessage());
            } finally {
                qualityData.lock.writeLock().unlock();
            }
            
            
            
            // The last argument here is the announced size, where postPartialData passes the
            // sub-data size read before adding its part; the data argument is null.
            factory.getSendVideoData().publishData(mediaType,videoUrl,segment,quality,qualityData,qualityData.getStorageUrl(),true,null,size);
        } catch (Exception ignored) {

        }
    }

    /**
     * Has no synchronization of its own; postData calls it while holding the monitor. Walks this
     * media type's segments in ascending order and clears the sub-data of each one except the
     * given segment and any with a subscription, subtracting getSubDataUsage. The catch encloses
     * the whole loop, so an exception ends the pass silently and leaves later segments untouched.
     */
    public void removeSubData(MediaData.MediaType mediaType, String videoUrl, double segment) {
        try {

            VideoData videoData = videos.get(videoUrl);
            // si la video n'a pas encore été enregistre
            if (videoData == null)
                return;
            MediaData mediaData = videoData.mediasData.get(mediaType);
            // si le média n'a pas encore été enregistre
            if (mediaData == null)
                return;


            Set<Double> keys =  mediaData.segmentsData.keySet();
            LinkedList<Double> sortedSegments = new LinkedList<>(keys);
            Collections.sort(sortedSegments);
            for (int i=0;i<sortedSegments.size();i++) {
                boolean shouldSkip  = false;
                Double  segmentNumber =sortedSegments.get(i);
                // The media type is converted with Util.parseMediaType for the subscription
                // lookup.
                boolean hasSubscription = factory.getSendVideoData().hasSubscriptionForSegment(Util.parseMediaType(mediaType), segmentNumber);
                // The boxed segmentNumber unboxes for this comparison, so segments match by numeric
                // value. Subscriptions are looked up by wire media type and segment, not by URL.
                if (segmentNumber == segment || hasSubscription) {
                    shouldSkip  = true;
                }
                if(!shouldSkip ) {
                    SegmentData segmentData = mediaData.segmentsData.get(segmentNumber);
                    // Only segments with positive sub-data usage are touched; segments holding
                    // only complete data keep everything.
                    if (segmentData.getSubDataUsage() > 0) {
                        usedMemorySizeInBytes -= segmentData.getSubDataUsage();
                        segmentData.clearSubData();
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }
    /**
     * Stops the checker, sets the budget to 0 and trims video and audio for lastUrl. With a zero
     * budget, keepNumberSegments keeps removing until usage reaches zero or one segment per type
     * remains. Has to be the last call, because videos then becomes null and later lookups
     * dereference it.
     */
    public void release() {
        try {
            if (checker != null)
                checker.stop();
            checker = null;
            maxMemoryBytes = 0;
            // Passing 0 selects segmentsToKeep, but the zero budget keeps the loop going beyond
            // that count.
            keepNumberSegments(MediaData.MediaType.VIDEO,lastUrl,0);
            keepNumberSegments(MediaData.MediaType.AUDIO,lastUrl,0);
            this.videos=null;
        } catch (Exception e) {
            Log.e("MediaStorage", "Error during release: " + e.getMessage());
        }
    }



    /**
     * On a lower class: with memoryClassMb 256, a settings maximum of 512 and a new class of 192,
     * the ceiling becomes 201,326,592 bytes and the budget is capped to it. With usage at
     * 220,000,000, toDelete is 18,673,408 and video is trimmed. An equal class changes nothing.
     */
    public final void onMemoryClassChanged(int newMemoryClass) {
        log("NEW MEMORY CLASS DETECTED : "+newMemoryClass);
        if(newMemoryClass < memoryClassMb){
            log("New memory class ("+newMemoryClass+") lower than the previous one ("+memoryClassMb+"), deallocating memory");


            memoryClassMb = Math.min(this.factory.factoryDraribex().getGeneralSettings().getMaxMemoryAllocation(),newMemoryClass);


            memoryClassBytes=memoryClassMb*1024*1024;
            if (maxMemoryBytes>memoryClassBytes)
                maxMemoryBytes = memoryClassBytes;

            //on retire du cache si besoin
            int toDelete= (int) (usedMemorySizeInBytes-maxMemoryBytes);
            log("Memory to free : "+toDelete);
            if(toDelete>0) {
                // Only the VIDEO media of lastUrl is trimmed; audio keeps its segments here.
                this.keepNumberSegments(MediaData.MediaType.VIDEO,lastUrl,segmentsToKeep);


            }
            log("Max memory size updated : "+memoryClassMb);


        }
        else if(newMemoryClass > memoryClassMb){
            log("New memory class ("+newMemoryClass+") higher than the previous one ("+memoryClassMb+"), updating memory");


            // Raises only the ceiling; maxMemoryBytes stays put, and the checker grows it by at
            // most 5 MiB per eligible tick. With a settings maximum of 128 and memoryClassMb
            // already 128, a new class of 192 leaves everything at 128.
            memoryClassMb = Math.min(this.factory.factoryDraribex().getGeneralSettings().getMaxMemoryAllocation(),newMemoryClass);
            memoryClassBytes = memoryClassMb*1024*1024;
            log("Max memory size updated : "+memoryClassMb);
        }
        log("FINISHING MANAGING NEW MEMORY CLASS : "+newMemoryClass);

    }

    /**
     * Does nothing while LOG_PERMIT is false.
     */
    public final void log(String logMsg) {
        if(LOG_PERMIT){
            this.logger.debug(LOG_PREFIX,logMsg);
        }
    }




    /**
     * Classe pour surveiller la memoire utilisee et ajuster la taille max du cache
     */
    public static class MemoryClassChecker {
        public final ActivityManager activityManager;
        /**
         * Read from the standard memory class, not the large one, and not read again by
         * checkMemory.
         */
        public int memoryClassMb;
        /**
         * Null until start; stop checks for null before shutting it down.
         */
        public ScheduledExecutorService scheduler;
        /**
         * Shared by the shrinking and growing branches: it counts up to 5, resets to 0 at the
         * start of the next run, and drops to 0 in the stable branch.
         */
        public int tickCount=0;

        public final MediaStorage storage;


        public MemoryClassChecker(ActivityManager activityManager, MediaStorage storage) {
            storage.log("CREATING MEMORY CLASS CHECKER ");
            this.activityManager = activityManager;
            this.memoryClassMb = activityManager.getMemoryClass();
            this.storage = storage;
        }

        /**
         * Each call creates a new scheduler; the first run is immediate, and each later run starts
         * 1 second after the previous one ends.
         */
        public void start() {
            storage.log("STARTING MEMORY CLASS CHECKER ");
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleWithFixedDelay(this::checkMemory, 0, 1, TimeUnit.SECONDS);
        }

        /**
         * Decides from JVM heap headroom (max heap minus used heap, in MB), not from
         * usedMemorySizeInBytes. Headroom under 10 MB shrinks the budget and trims; headroom over
         * 20 MB with the budget below its ceiling grows it; anything else counts as stable.
         */
        public final void checkMemory() {
            Runtime rt = Runtime.getRuntime();
            // Integer division truncates, so both figures and their difference are whole
            // megabytes.
            long maxMemoryMB = rt.maxMemory() / 1024 / 1024;
            long usedMemoryMB = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;

            // Check overuse
            if(tickCount == 5){
                /**
                 * Remmettre à zéro chaque 5 cycle
                 */
                tickCount = 0;
            }

            // Example: a 512 MB heap with 505 MB used leaves 7 MB of headroom and enters this
            // branch.
            if ( (maxMemoryMB - usedMemoryMB) < 10){
                /**
                 * Le cache a été ajusté pour etre strictement en dessus du cache utilisé
                 *
                 * Si c'est le cas il sera nécessaire de retirer des éléments du cache mais pas trop
                 *
                 * Toutes les 5 secondes on en retire
                 *
                 */
                if(tickCount == 0 || (maxMemoryMB - usedMemoryMB) < 5) {
                    // Reached on tick 0 or with headroom under 5 MB. With headroom held between 5
                    // and 10 MB, tick 0 trims, ticks 1 to 4 only count and the next run resets to
                    // 0, so trimming happens on every fifth run; under 5 MB it happens on every
                    // run.
                    MyLogger.debug("DRARIBEX", "maxMemorySizeInBytes too big: " + this.storage.usedMemorySizeInBytes/1024/1024+"/"+this.storage.maxMemoryBytes/1024/1024  + " Segments: " + this.storage.segmentCount+ " | Memory Max: " + maxMemoryMB + "MB, Memory Used: " + usedMemoryMB + "MB");

                    // 5 MiB is 5,242,880 bytes; the budget is clamped at 0.
                    this.storage.maxMemoryBytes -= (5 * 1_048_576);
                    if(this.storage.maxMemoryBytes<0)
                        this.storage.maxMemoryBytes  = 0;
                    // Trims only video for lastUrl; with the lowered budget the loop may go below
                    // segmentsToKeep.
                    storage.keepNumberSegments(MediaData.MediaType.VIDEO,storage.lastUrl,storage.segmentsToKeep);
                    // Runtime.gc is a request to the JVM, not a guarantee of collection.
                    Runtime.getRuntime().gc();

                }
                // Counted on every pressured run, whether or not it trimmed.
                tickCount++;
             }
            /**
             *
             * Il n'y a pas assez de cache si la taille max actuel est en dessous de la taille max theorique
             * Si le cache max est stable c'est bon signe !
             *
             * Dans ce cas une fois de temps en temps on augmente le cache theorique
             *
             *
             */
            else if (this.storage.maxMemoryBytes < this.storage.memoryClassBytes && (maxMemoryMB - usedMemoryMB)>20){
                // Headroom between 10 and 20 MB, or a budget already at its ceiling, falls to the
                // stable branch instead, which resets tickCount.
                if(tickCount == 0) {
                    MyLogger.debug("DRARIBEX", "maxMemorySizeInBytes too small: " + this.storage.usedMemorySizeInBytes/1024/1024 + "/" + this.storage.maxMemoryBytes/1024 / 1024+" Segments: " + this.storage.segmentCount+"/"+this.storage.segmentsToKeep + " | Memory Max: " + maxMemoryMB + "MB, Memory Used: " + usedMemoryMB + "MB");
                    // Steps by 5 MiB or the remaining gap: a 100 MiB budget under a 102 MiB
                    // ceiling grows by 2,097,152 bytes and lands exactly on the ceiling.
                    this.storage.maxMemoryBytes +=  Math.min(5 * 1_048_576, (this.storage.memoryClassBytes - this.storage.maxMemoryBytes));

                }

                tickCount++;


            } else{
                MyLogger.debug("DRARIBEX", "Memory stable: " + this.storage.usedMemorySizeInBytes/1024/1024+"/"+this.storage.maxMemoryBytes/1024/1024  + " Segments: " + this.storage.segmentCount+"/"+this.storage.segmentsToKeep+ " | Memory Max: " + maxMemoryMB + "MB, Memory Used: " + usedMemoryMB + "MB");
                // Resetting here lets the next pressured run act at once on tick 0.
                tickCount = 0;

            }
        }

        /**
         * shutdown does not wait: a check already running finishes, and the periodic task is
         * cancelled under the scheduled executor's default policy.
         */
        public void stop() {
            storage.log("STOPPING MEMORY CLASS CHECKER ");

            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.shutdown();
            }

        }
    }


}
