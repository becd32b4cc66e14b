/*
 * Captures the microphone through one shared instance. start builds an AudioRecord sized to the
 * platform's minimum buffer and hands it to a worker thread, which copies samples into the file
 * while _isRecording stays true. stop clears the flag, stops the recorder, waits for the worker to
 * patch the header, then releases the recorder. The fields hold one recording at a time, so calls
 * go start, then stop.
 */
package cn.dalbenor.finditalarm.activity.record_audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file (16-bit PCM, mono, 8000 Hz). A worker thread writes the
 * samples; stop() waits for it, so the file is complete when stop() returns.
 */
public class Util_mediaRecord {
    static final int SAMPLE_RATE = 8000;
    static final int CHANNELS = 1;
    static final int BITS_PER_SAMPLE = 16;

    static Util_mediaRecord _instance = null;

    AudioRecord _audioRecord;
    Thread _recordThread;
    /**
     * Volatile, so the worker thread sees the change made by stop on another thread and leaves its
     * read loop.
     */
    volatile boolean _isRecording = false;

    public static synchronized Util_mediaRecord getIntance() {
        if (_instance == null)
            _instance = new Util_mediaRecord();
        return _instance;
    }

    public void start(final String wavPath) {
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        _audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        _audioRecord.startRecording();
        _isRecording = true;

        // The worker gets its own reference, so it keeps reading from this recorder whatever later
        // happens to the field.
        final AudioRecord audioRecord = _audioRecord;
        _recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeWavFile(audioRecord, wavPath, bufferSize);
            }
        });
        _recordThread.start();
    }

    /**
     * Ends the recording and returns once the WAV header holds the final sizes. Does nothing when
     * no recording is running.
     */
    public void stop() {
        if (_recordThread == null)
            return;
        _isRecording = false;
        _audioRecord.stop();
        try {
            // The release waits for the join, so the worker never reads from a released recorder;
            // if the wait is interrupted, the recorder is released anyway and the header may not
            // be final yet.
            _recordThread.join();
        } catch (InterruptedException e) {
            Log.d("DalbenorLog", "Util_mediaRecord.stop interrupted");
        }
        _audioRecord.release();
        _audioRecord = null;
        _recordThread = null;
    }

    void writeWavFile(AudioRecord audioRecord, String wavPath, int bufferSize) {
        byte[] buffer = new byte[bufferSize];
        try {
            RandomAccessFile file = new RandomAccessFile(wavPath, "rw");
            // Truncates any earlier file at this path, so a shorter new recording leaves no old
            // bytes behind.
            file.setLength(0);
            // The header is written first with empty sizes and rewritten when the data is complete.
            file.write(wavHeader(0));
            int dataLength = 0;
            while (_isRecording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                // Zero or negative counts add nothing to the file or to dataLength.
                if (read > 0) {
                    file.write(buffer, 0, read);
                    dataLength += read;
                }
            }
            file.seek(0);
            file.write(wavHeader(dataLength));
            file.close();
        } catch (IOException e) {
            Log.d("DalbenorLog", "Util_mediaRecord: writing " + wavPath + " failed: " + e);
        }
    }

    static byte[] wavHeader(int dataLength) {
        // With 8000 Hz, one channel and 16 bits, byteRate is 16000 bytes per second and blockAlign
        // is 2 bytes per frame.
        int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] h = new byte[44];
        putString(h, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        // For example, one second is 16000 data bytes, giving 16036 and a 16044-byte file.
        putInt(h, 4, 36 + dataLength);
        putString(h, 8, "WAVE");
        putString(h, 12, "fmt ");
        putInt(h, 16, 16);              // size of the fmt chunk
        putShort(h, 20, 1);             // PCM
        putShort(h, 22, CHANNELS);
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, byteRate);
        putShort(h, 32, blockAlign);
        putShort(h, 34, BITS_PER_SAMPLE);
        putString(h, 36, "data");
        putInt(h, 40, dataLength);
        return h;
    }

    /**
     * Keeps only the low 8 bits of each char, which is exact for the ASCII chunk ids written here.
     */
    static void putString(byte[] b, int offset, String s) {
        for (int i = 0; i < s.length(); i++)
            b[offset + i] = (byte) s.charAt(i);
    }

    // WAV numbers are little-endian.
    static void putInt(byte[] b, int offset, int v) {
        // Lowest byte first: 16036 (0x3EA4) is stored as A4 3E 00 00.
        b[offset] = (byte) v;
        b[offset + 1] = (byte) (v >> 8);
        b[offset + 2] = (byte) (v >> 16);
        b[offset + 3] = (byte) (v >> 24);
    }

    static void putShort(byte[] b, int offset, int v) {
        b[offset] = (byte) v;
        b[offset + 1] = (byte) (v >> 8);
    }
}
