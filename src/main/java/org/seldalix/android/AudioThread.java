/*
 * Streams raw PCM through an Android AudioTrack. initAudio builds and starts the track along with
 * a byte array. The caller fills that array from getBuffer, and each fillBuffer call pushes its
 * first requested-size bytes to the track. The track field doubles as the initialized flag, so
 * once deinitAudio clears it, a later initAudio builds a fresh track.
 */
package org.seldalix.android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

class AudioThread
{
    private PythonActivity mParent;

    private AudioTrack mAudio;
    /**
     * Only the first mVirtualBufSize bytes are ever written, and the array is longer than that
     * when the track's minimum exceeds the request.
     */
    private byte[] mAudioBuffer;
    private int mVirtualBufSize;

    public AudioThread(PythonActivity parent)
    {
        mParent = parent;

        mAudio = null;
        mAudioBuffer = null;

        nativeAudioInitJavaCallbacks();
    }

    public int fillBuffer(){
        // While paused nothing is written, and the 200 ms sleep keeps repeated calls from
        // busy-waiting.
        if (mParent.isPaused()){
            //Keep buffer but pause thread while app is in background
            try{ Thread.sleep(200);} catch (InterruptedException e) {}
            return 1;
        };
        mAudio.write(mAudioBuffer, 0, mVirtualBufSize);
        return 1;
    }

    public int initAudio(int sample_rate, int channels, int encoding, int buffer_size) {
        //Already initialized: keep the existing track and do nothing
        if (mAudio != null) { 
            // Returns the size requested on the first call and ignores the new arguments.
            return mVirtualBufSize;
        }

        // Any channel count other than 1 gives stereo, and any encoding other than 1 gives 8-bit.
        int channelConfig = (channels == 1) ?
                      AudioFormat.CHANNEL_CONFIGURATION_MONO :
                      AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        int audioFormat = (encoding == 1) ?
                      AudioFormat.ENCODING_PCM_16BIT :
                      AudioFormat.ENCODING_PCM_8BIT;

        // Store the requested buffer size; the real buffer is at least the track's minimum
        mVirtualBufSize = buffer_size;
        // Example: a request of 4096 with a minimum of 8192 gives an 8192-byte array and track,
        // yet 4096 is returned.
        int bufferSize = (AudioTrack.getMinBufferSize(sample_rate, channelConfig, audioFormat) > buffer_size) ? 
              (AudioTrack.getMinBufferSize(sample_rate, channelConfig, audioFormat)) : buffer_size;
        mAudioBuffer = new byte[bufferSize];
        mAudio = new AudioTrack(
            AudioManager.STREAM_MUSIC,
            sample_rate,
            channelConfig,
            audioFormat,
            bufferSize,
            AudioTrack.MODE_STREAM
        );
        mAudio.play();
        return mVirtualBufSize;
    }

    public byte[] getBuffer() {
        return mAudioBuffer;
    }

    public int deinitAudio() {
        if (mAudio != null) {
            mAudio.stop();
            mAudio.release();
            mAudio = null;
        }
        mAudioBuffer = null;
        return 1;
    }

    public int initAudioThread(){
        // Raises the priority of whichever thread calls this.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        return 1;
    }

    public int pauseAudioPlayback() {
        //Pause audio playback
        if (mAudio != null) {
           mAudio.pause();
           return 1;
        }
        return 0;
    }

    public int resumeAudioPlayback() {
        //Resume audio playback
        if (mAudio != null) {
           mAudio.play();
           return 1;
        }
        return 0;
    }
  
    private native int nativeAudioInitJavaCallbacks();
}
