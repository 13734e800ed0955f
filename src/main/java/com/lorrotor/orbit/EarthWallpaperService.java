package com.lorrotor.orbit;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: each engine draws the globe through its own OrbitRenderer.
 */
public final class EarthWallpaperService extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new OrbitEngine();
    }

    final class OrbitEngine extends Engine {
        final OrbitRenderer renderer = new OrbitRenderer(EarthWallpaperService.this);
        private final FoldSensor fold = new FoldSensor(EarthWallpaperService.this, renderer);
        private int width, height;
        private boolean visible;

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.width = width;
            this.height = height;
            restart();
        }

        /**
         * A hidden wallpaper stops drawing entirely.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            restart();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            width = 0;
            restart();
        }

        @Override
        public void onDestroy() {
            visible = false;
            restart();
        }

        /**
         * Drawing runs only while the wallpaper is visible and its surface has a size.
         */
        private void restart() {
            renderer.stop();
            fold.stop();
            if (visible && width > 0) {
                renderer.start(getSurfaceHolder().getSurface(), width, height);
                fold.start();
            }
        }
    }
}
