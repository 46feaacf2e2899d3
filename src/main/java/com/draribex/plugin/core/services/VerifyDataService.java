package com.draribex.plugin.core.services;

import com.draribex.plugin.core.models.InputRequest;

import java.io.IOException;
import java.security.SecureRandom;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VerifyDataService {
    public long minRange=206;
    private static final SecureRandom RANDOM = new SecureRandom();

    public VerifyDataService(){
    }
    /**
     * Below 2*minRange bytes, the whole body 0..size-1 is used. Otherwise start is uniform in
     * [minRange, size-minRange] and end is start+minRange. For example, size 1000 gives start
     * 206..794.
     */
    public final DataToVerify pickRange(long size ){

        if(size < 2*minRange){
            return new DataToVerify(0, (size-1));
        }
        else {

            long start= (long) (RANDOM.nextDouble() * (size - minRange -minRange + 1)) + minRange;
            return new DataToVerify(start,start+minRange);
        }
    }
    /**
     * Returns true only when the downloaded bytes match data at the chosen offset. An IOException
     * yields false, and other exceptions propagate.
     */
    public boolean run(InputRequest mediaFile, byte[] data, long size ) {
        DataToVerify range=pickRange(size);
        boolean result=false;
        try{
            byte[] originalData = downloadRange(mediaFile,range);
            result=matchesRange(range,data,originalData);
            return result;
        }
        catch (IOException ie){
            return result;
        }
    }

    public final byte[] downloadRange(InputRequest mediaFile,DataToVerify range) throws IOException {

            // The window is shifted by a request range starting above zero. The passed
            // range is left as it is, since run compares at its place within the data.
            long start = range.start, end = range.end;
            if(mediaFile.getRange()!=null){
                if(mediaFile.getRange().getStart()>0) {
                    start = start + mediaFile.getRange().getStart();
                    end = end + mediaFile.getRange().getStart();
                }
            }
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(mediaFile.getOriginUrl().toString()).build();
            // The end is inclusive, so "bytes=206-412" asks for 207 bytes.
            request=request.newBuilder().addHeader("Range", "bytes=" + start + "-" + end).build();
            Response resp= client.newCall(request).execute();

            // Any non-2xx status, including redirects left unfollowed, becomes an IOException that
            // run turns into false.
            if(resp.code() < 200 || resp.code() >= 300 ){
                throw new IOException("[DL] Server can not send data to validate");
            }
            return resp.body().bytes();

    }

    /**
     * Compares copy against data starting at range.start. An empty copy matches. data must hold at
     * least start+copy.length bytes, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public final boolean matchesRange(DataToVerify range, byte[] data, byte[] copy) {
        long start = range.start;

        for (int i = 0; i < copy.length; i++) {
            if(data[(int) start+i]!= copy[i]){
                return false;
            }
        }
        return true; // Bytes in a certain range match the bytes in the other byte array.
    }


}
