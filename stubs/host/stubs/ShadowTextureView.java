package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host stand-in for the hardware compositor under Robolectric: once a TextureView with a listener
 * is laid out with a size, it is handed its SurfaceTexture and the listener hears
 * onSurfaceTextureAvailable, as a device does on the view's first draw (registered in
 * robolectric.properties).
 */
@Implements(TextureView.class)
public class ShadowTextureView extends org.robolectric.shadows.ShadowTextureView {

    @Implementation
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        TextureView view = (TextureView) realView;
        reflector(TextureViewReflector.class, view).onSizeChanged(w, h, oldw, oldh);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        // On a device the first draw makes the texture even with no listener; here none is made
        // unless a listener is set when the size changes.
        if (view.getSurfaceTexture() == null && listener != null && w > 0 && h > 0) {
            SurfaceTexture texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(w, h);
            view.setSurfaceTexture(texture);
            listener.onSurfaceTextureAvailable(texture, w, h);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
