/*
 * Adapts the RemotePresenter contract onto one OffscreenGameManager, which a constructor builds
 * from the application context. Most methods pass their arguments unchanged to the manager method
 * of the same name. The four-argument initGame instead adds openMenu false, and setHostWidth calls
 * setSurfaceSize. setLocalCallback, that initGame overload and setHostWidth sit outside the
 * interface, so callers need this class type to reach them.
 */
package com.vivo.game.os.manger;

import android.content.Context;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;

import java.util.Map;

public class OffscreenRenderManger implements OffscreenContract.RemotePresenter {

    /**
     * This field is the only state. It is assigned once in a constructor and never reassigned
     * here, so every call reaches the same manager for this object's lifetime.
     */
    private OffscreenGameManager offscreenRenderPresenter;

    /**
     * The manager gets context.getApplicationContext() rather than the caller's Context. The three
     * bind strings are handed over unchanged.
     */
    public OffscreenRenderManger(Context context, boolean keepLive, String bindPkg, String bindServiceAction, String bindServiceClass){
        offscreenRenderPresenter = new OffscreenGameManager(context.getApplicationContext(), keepLive, bindPkg, bindServiceAction, bindServiceClass);
    }

    public OffscreenRenderManger(Context context){
        // This constructor always sets keep-live mode to true and passes null bindPkg,
        // bindServiceAction and bindServiceClass.
        offscreenRenderPresenter = new OffscreenGameManager(context.getApplicationContext(), true, null, null, null);
    }

    @Override
    public void setCallback(OffscreenContract.RemoteCallback remoteCallback) {
        offscreenRenderPresenter.setCallback(remoteCallback);
    }

    @Override
    public void setLaunchMode(int mode) {
        offscreenRenderPresenter.setLaunchMode(mode);
    }


    /**
     * This method is not on RemotePresenter, so code holding only the interface type cannot
     * register a LocalCallback.
     */
    public void setLocalCallback(OffscreenContract.LocalCallback callback) {
        offscreenRenderPresenter.setLocalCallback(callback);
    }


    /**
     * Not part of RemotePresenter. Always passes openMenu as false.
     */
    public void initGame(ViewGroup container, String gameAppId, String sourceType, String channelInfo) {
        offscreenRenderPresenter.initGame(container, gameAppId, sourceType, channelInfo, false);
    }

    @Override
    public void initGame(ViewGroup container, String gameAppId, String sourceType, String channelInfo, boolean openMenu) {
        // This calls the manager's five-argument initGame, so whatever keepLive value applies is
        // decided there, not here.
        offscreenRenderPresenter.initGame(container, gameAppId, sourceType, channelInfo, openMenu);
    }

    @Override
    public void initGame(ViewGroup container, String gameAppId, String sourceType, String channelInfo, boolean keepLive, boolean openMenu) {
        // Both booleans are forwarded in keepLive, openMenu order. Swapping them at a call site
        // still compiles, because both parameters share the same type.
        offscreenRenderPresenter.initGame(container, gameAppId, sourceType, channelInfo, keepLive, openMenu);
    }

    @Override
    public void installGame() {
        offscreenRenderPresenter.installGame();
    }

    @Override
    public void startGame(Surface surface, int width, int height) {
        offscreenRenderPresenter.startGame(surface, width, height);
    }

    @Override
    public void sendExtensibleInfo(String type, String jsonContent) {
        offscreenRenderPresenter.sendExtensibleInfo(type, jsonContent);
    }

    @Override
    public void destroyGame() {
        offscreenRenderPresenter.destroyGame();
    }

    @Override
    public void killGame() {
        offscreenRenderPresenter.killGame();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        offscreenRenderPresenter.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public void onActivityStart() {
        offscreenRenderPresenter.onActivityStart();
    }

    @Override
    public void onActivityResume() {
        offscreenRenderPresenter.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        offscreenRenderPresenter.onActivityPause();
    }

    @Override
    public void onActivityStop() {
        offscreenRenderPresenter.onActivityStop();
    }

    @Override
    public void onActivityDestroy() {
        offscreenRenderPresenter.onActivityDestroy();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        offscreenRenderPresenter.onTouchEvent(event);
    }

    @Override
    public boolean isRealKeepLiveMode() {
        // The result comes straight from the manager. No keepLive flag given to a constructor or
        // to initGame is read here.
        return offscreenRenderPresenter.isRealKeepLiveMode();
    }

    /**
     * Parameter names differ from the interface (realTime for reportImmediately). Values are
     * forwarded unchanged in the same order.
     */
    @Override
    public void reportSingle(String eventId, Map<String, String> args, boolean realTime) {
        offscreenRenderPresenter.reportSingle(eventId, args, realTime);
    }

    @Override
    public void reportTrace(int type, String eventId, Map<String, String> args, boolean realTime) {
        offscreenRenderPresenter.reportTrace(type, eventId, args, realTime);
    }

    @Override
    public void reportMonitor(String eventId, long curTime, long costTime, Map<String, String> args, boolean realTime) {
        offscreenRenderPresenter.reportMonitor(eventId, curTime, costTime, args, realTime);
    }

    public void setHostWidth(int width, int height){
        // Both width and height go to the manager's setSurfaceSize. Like setLocalCallback, this
        // method can be reached only through the class type, not through RemotePresenter.
        offscreenRenderPresenter.setSurfaceSize(width, height);
    }
}
