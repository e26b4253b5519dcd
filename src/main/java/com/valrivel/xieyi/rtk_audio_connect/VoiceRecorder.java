package com.valrivel.xieyi.rtk_audio_connect;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Records mono 16-bit PCM at 16000 Hz on a background thread and passes every read buffer to
 * onVoice. After about 28000 samples it stops itself and reports a classification through
 * onStopSpeak.
 */
public class VoiceRecorder {
    private String TAG = "VoiceRecorder";

    private static final int SPEECH_COUNT_THRESHOLD_1 = 50;
    private static final int SPEECH_COUNT_THRESHOLD_2 = 2;
    private static final int AMPLITUDE_THRESHOLD = 1000;
    private static final int SPEECH_TIMEOUT_MILLIS = 2000;
    private static final int MAX_SPEECH_LENGTH_MILLIS = 30000;

    private static final int[] SAMPLE_RATE_CANDIDATES = new int[]{8000, 16000, 11025, 22050, 44100};

    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int VOLUME_CYCLE = 20;

    private static int sampleRate = 16000;

    /**
     * These counters are static, so all instances share them; start() resets them before
     * recording.
     */
    private static int volume_count = 0;
    private static int audio_count = 0;
    private static int speechCount1 = 0;
    private static int speechCount2 = 0;
    private static int speechCount3 = 0;
    private static int startSpeakCount = 0;
    private static int notSpeakCount = 0;
    private static boolean isSendAudioData = true;

    private static final int STATUS_startSpeak = 0;
    private static final int STATUS_stopSpeak = 1;
    private static final int STATUS_notSpeak = 2;

    private int audioDataCount = 0;
    public abstract static class Callback {

        /**
         * Called when the recorder starts hearing voice.
         */
        public void onVoiceStart() {
        }

        /**
         * status is 1, 2 or 3; vertex is the number of local peaks found; v is their average.
         */
        public void onStopSpeak(int status, int vertex, int v) {}
        /**
         * Called when the recorder is hearing voice.
         *
         * @param data The audio data in {@link AudioFormat#ENCODING_PCM_16BIT}.
         * @param size The size of the actual data in {@code data}.
         */
        public void onVoice(byte[] data, int size) {
        }

        /**
         * Called when the recorder stops hearing voice.
         */
        public void onVoiceEnd() {
        }

    }

    private final Callback mCallback;

    private AudioRecord mAudioRecord;

    private Thread mThread;

    private byte[] mBuffer;

    private int[] audioDatas;

    private final Object mLock = new Object();

    /**
     * The timestamp of the last time that voice is heard.
     */
    private long mLastVoiceHeardMillis = Long.MAX_VALUE;

    /**
     * The timestamp when the current voice is started.
     */
    private long mVoiceStartedMillis;

    /**
     * Callbacks run on the recording thread, not the caller's thread.
     */
    public VoiceRecorder(@NonNull Callback callback) {
        mCallback = callback;
    }

    /**
     * Starts recording audio.
     * <p>
     * <p>The caller is responsible for calling {@link #stop()} later.</p>
     */
    public void start() {
        // Stop recording if it is currently ongoing.
        stop();
        sampleRate = 16000;
        // Try to create a new recording session.
        mAudioRecord = createAudioRecord();
        if (mAudioRecord == null) {
            throw new RuntimeException("Cannot instantiate VoiceRecorder");
        }

        audio_count = 0;
        speechCount1 = 0;
        speechCount2 = 0;
        speechCount3 = 0;
        startSpeakCount = 0;
        notSpeakCount = 0;
        isSendAudioData = true;
        // Start recording.
        mAudioRecord.startRecording();
        audioDataCount = 0;
        // Holds up to 30000 magnitude values. Analysis starts at 28000, which leaves 2000 slots
        // for the last read.
        audioDatas = new int[30 * 1000];   // 语音数据极限为30000
        // Start processing the captured audio.
        mThread = new Thread(new ProcessVoice());
        mThread.start();
    }

    /**
     * Stops recording audio. The record is released under mLock, so never during a read.
     */
    public void stop() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
        synchronized (mLock) {
            if (mAudioRecord != null) {
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            }
        }
    }

    /**
     * Dismisses the currently ongoing utterance.
     */
    public void dismiss() {
        Log.e(TAG,"dismiss!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Long.MAX_VALUE means no voice is being heard, so onVoiceEnd fires at most once until
        // voice is marked again.
        if (mLastVoiceHeardMillis != Long.MAX_VALUE) {
            mLastVoiceHeardMillis = Long.MAX_VALUE;
            mCallback.onVoiceEnd();
        }
    }

    /**
     * Retrieves the sample rate currently used to record audio.
     *
     * @return The sample rate of recorded audio.
     */
    public int getSampleRate() {
        if (mAudioRecord != null) {
            return mAudioRecord.getSampleRate();
        }
        return 0;
    }

    @Nullable
    private AudioRecord createAudioRecord() {
            Log.d(TAG, "sampleRate = "+sampleRate);
            final int sizeInBytes = AudioRecord.getMinBufferSize(sampleRate, CHANNEL, ENCODING);
            // Unsupported parameters give ERROR_BAD_VALUE. The null return then makes start()
            // throw.
            if (sizeInBytes == AudioRecord.ERROR_BAD_VALUE) {
                return null;
            }
            final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                    sampleRate, CHANNEL, ENCODING, sizeInBytes);
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                mBuffer = new byte[sizeInBytes];
                return audioRecord;
            } else {
                // Frees the native resources of a record that failed to initialise.
                audioRecord.release();
            }
        return null;
    }


    private class ProcessVoice implements Runnable {
        @Override
        public void run() {
            while (true) {
                // Each read happens under mLock. The interrupt sent by stop() is seen at the top
                // of the next pass.
                synchronized (mLock) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    try {
                        if (mAudioRecord != null) {
                            // A negative error code from read() adds no samples, but it is still
                            // passed to onVoice.
                            final int size = mAudioRecord.read(mBuffer, 0, mBuffer.length);
                                isHearingVoice(mBuffer, size);

                            mCallback.onVoice(mBuffer, size);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }

        private void end() {
            mLastVoiceHeardMillis = Long.MAX_VALUE;
            mCallback.onVoiceEnd();
        }

        private void isHearingVoice(byte[] buffer, int size) {
            audio_count ++;
            // Skip the first few reads
            if(audio_count < 5){
                return;
            }

            int v = 0;
            // Fold each 16-bit sample into a non-negative magnitude value
            for (int i = 0; i < size - 1; i += 2) {
                int buf1 = buffer[i+1];
                int buf0 = buffer[i] & 0xff;

                // The high byte is signed, the low byte unsigned. Example: high byte -3 and low
                // byte 0xF0 give the sample -3 * 256 + 240 = -528, magnitude 528.
                v = Math.abs((buf1 << 8) + buf0);
                audioDatas[audioDataCount] = v;
                audioDataCount ++;
            }
            // At 16000 Hz, 28000 samples is about 1.75 s of audio after the skipped reads.
            if(audioDataCount >= 28000){   // 对于30s的语音数据超过这个值 就不处理了
                // Called on this thread: it interrupts the loop, which exits on its next check,
                // and releases the record.
                stop();

                // Average the local peaks of the collected samples
                int v_sum = 0;
                int v_count = 0;
                for (int i = 0; i < audioDataCount; i++) {
                    // A local peak must exceed its six neighbours on each side. The i > 10 and i <
                    // count - 10 bounds keep i ± 6 inside the data.
                    if(i>10 && i<audioDataCount-10 &&
                            audioDatas[i] > audioDatas[i-6] && audioDatas[i] > audioDatas[i-5] && audioDatas[i] > audioDatas[i-4] && audioDatas[i] > audioDatas[i-3] && audioDatas[i] > audioDatas[i-2] && audioDatas[i] > audioDatas[i-1] &&
                            audioDatas[i] > audioDatas[i+6] && audioDatas[i] > audioDatas[i+5] && audioDatas[i] > audioDatas[i+4] && audioDatas[i] > audioDatas[i+3] && audioDatas[i] > audioDatas[i+2] && audioDatas[i] > audioDatas[i+1]){
                        v_sum = v_sum+audioDatas[i];
                        v_count ++;
                    }
                }
                // With no peaks (silence) the average is 0.
                v = v_count == 0 ? 0 : v_sum/v_count;
                Log.d(TAG,"audioDatas size: "+audioDataCount);
                Log.d(TAG,"vertexSum:"+v_sum+",vertexCount:"+v_count+",v:"+v);

                // Status 3 when the average is 1101–4999 with under 1100 peaks, 1001–1100 with
                // under 1000 peaks, or 5000 and above. Below 800 gives status 1, and anything else
                // under 5000 gives 2. Examples: v=1200 with 900 peaks gives 3, v=700 gives 1, and
                // v=1200 with 1500 peaks gives 2.
                if(v > AMPLITUDE_THRESHOLD + 100&& v < 5000 && v_count < AMPLITUDE_THRESHOLD + 100){
                    ///  设置vertex的上限
                    mCallback.onStopSpeak(3,v_count, v);
                }else if(v > AMPLITUDE_THRESHOLD && v< 5000 && v_count < AMPLITUDE_THRESHOLD) {
                    ///  设置vertex的上限
                    mCallback.onStopSpeak(3,v_count, v);
                }else if(v <  AMPLITUDE_THRESHOLD - 200){
                    mCallback.onStopSpeak(STATUS_stopSpeak,v_count, v);
                }
                else if( v < 5000){
                    mCallback.onStopSpeak(STATUS_notSpeak,v_count, v);
                }else {
                    mCallback.onStopSpeak(3,v_count, v);
                }

            }
        }


    }

}
