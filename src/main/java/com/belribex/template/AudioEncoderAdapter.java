/*
 * Passes mixed PCM from the mixing pipeline to an AAC encoder that onFormat builds, and the
 * encoder's output goes to the listener given at construction. Each onData flags input as
 * continuing and encodes one chunk; onComplete flags input as ended and finishes the encoder.
 */
package com.belribex.template;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioEncoderAdapter implements AudioMixerPipeline.OutputSink {
    private EncoderCallbacks.EncoderListener output;
    private AudioEncoder encoder;

    public AudioEncoderAdapter(EncoderCallbacks.EncoderListener output) {
        this.output = output;
    }

    @Override
    public final void onFormat(int sampleRate, int channelCount) {
        // A failed build is only printed and leaves encoder null, so a later onData or onComplete
        // throws IllegalStateException.
        try {
            this.encoder = new AacEncoder(sampleRate, channelCount, this.output);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onData(ByteBuffer buffer, int offset, int size, long timeUs) {
        if (this.encoder == null) {
            throw new IllegalStateException("音频编码器未能启动");
        } else {
            this.encoder.setInputEnded(false);
            this.encoder.encode(buffer, offset, size, timeUs);
        }
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public final void onComplete() {
        if (this.encoder == null) {
            throw new IllegalStateException("音频编码器未能启动");
        } else {
            this.encoder.setInputEnded(true);
            this.encoder.finish();
        }
    }
}
