/*
 * Connects touch input and a replay HUD on Android to a replay editor that it reaches only through
 * reflection, so most lookups end in a no-op, a log line or a status message when a class, method
 * or field is absent. Touch events enter through touchButton and touchMove, record the pointer
 * position, and are offered first to the visuals overlay, then to the timeline, and last to the
 * HUD hit test in click. click maps vertical bands to scrubbing or to button actions found by
 * hudActionAt. Actions read and change replay state through replay(), editor() and call(); editor
 * changes take a write handle, act on the current scene, call markDirty and release the handle in
 * a finally block. msg keeps a status string and its 2500 ms expiry in shared static fields.
 */
package com.solsatra.flashbackandroid;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public final class AndroidCompat {
    /**
     * hud gates HUD clicks, and together with touchEdit it sets the touch mode passed to the seek
     * helper on every tick.
     */
    public static boolean hud = true;
    public static boolean touchEdit = false;
    public static boolean drag = false;
    /**
     * Last pointer position, written by every move and button event before any other handling.
     */
    public static double mx, my;
    /**
     * Wall-clock millis until which status counts as current; set by msg and checked by
     * historyAction.
     */
    static long statusUntil;
    static String status = "";
    /**
     * Screen size in touch coordinates; the HUD bands in click and the scrub range are measured
     * from these values.
     */
    public static int width, height;
    static double speed = 1.0;

    static void log(String m) { System.out.println("[Flashback Android Hybrid] " + m); }

    /**
     * The far-audio and audio-settings ticks run unguarded, so their exceptions reach the caller,
     * while the other helpers are isolated; the touch-mode refresh runs last.
     */
    public static void tick(Object server) {
        AndroidFarAudioSettings.tick();
        try { AndroidCameraSessionCompat.tick(); } catch (Throwable ignored) {}
        try { AndroidMusicExportCompat.tick(); } catch (Throwable ignored) {}
        AndroidAudioSettings.tick();
        try { AndroidAudioSpeedCompat.tick(); } catch (Throwable ignored) {}
        try { AndroidExportSpeedTrackCompat.tick(); } catch (Throwable ignored) {}
        AndroidReplaySeekCompat.tickTouchMode(inReplay(), touchEdit & hud, minecraft());
    }

    public static void drawHud(Object g) {
        AndroidCompactReplayBar.drawHud(g);
    }

    static String format(double sec) {
        // The small epsilon keeps a float error such as 4.9999999 from flooring to 4. For example,
        // 125.0 gives "02:05", and negative input shows 00:00.
        int s = Math.max(0, (int) Math.floor(sec + .000001));
        return String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    /**
     * Tries the first class and accessor name pair, then the second; returns null when neither
     * resolves.
     */
    static Object minecraft() {
        try { return Class.forName("net.minecraft.class_310").getMethod("method_1551").invoke(null); } catch (Throwable ignored) {}
        try { return Class.forName("net.minecraft.client.Minecraft").getMethod("getInstance").invoke(null); } catch (Throwable ignored) {}
        return null;
    }

    /**
     * A true result from isInReplay answers at once; any other result falls through to checking
     * whether a replay server exists.
     */
    static boolean inReplay() {
        try {
            Class c = Class.forName("com.moulberry.flashback.Flashback");
            try { Object b = c.getMethod("isInReplay").invoke(null); if (Boolean.TRUE.equals(b)) return true; } catch (Throwable ignored) {}
            try { return c.getMethod("getReplayServer").invoke(null) != null; } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
        return false;
    }

    static Object replay() {
        try { return Class.forName("com.moulberry.flashback.Flashback").getMethod("getReplayServer").invoke(null); } catch (Throwable ignored) {}
        return null;
    }

    static int currentTick() { return AndroidReplaySeekCompat.currentTick(replay()); }

    static void setTick(int tick) { AndroidReplaySeekCompat.setTick(replay(), tick, maxTick()); }

    static int maxTick() { return AndroidReplaySeekCompat.maxTick(replay(), editor()); }

    static Object editor() {
        Object r = replay(); if (r == null) return null;
        try { return call(r, "getEditorState"); } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Reads replayPaused from the replay server first; the editor state is used only when there is
     * no server or the server lacks the field.
     */
    static boolean paused() {
        Object r = replay();
        if (r != null) {
            try { Field f = findField(r.getClass(), "replayPaused"); if (f != null) return f.getBoolean(r); } catch (Throwable ignored) {}
        }
        Object e = editor();
        if (e != null) { try { Field f = findField(e.getClass(), "replayPaused"); return f != null && f.getBoolean(e); } catch (Throwable ignored) {} }
        return false;
    }

    /**
     * Writes to the first object that has the field. Resuming also reapplies the selected preview
     * speed, and the editor path marks the editor dirty as well.
     */
    static void setPaused(boolean paused) {
        Object r = replay();
        if (r != null) { try { Field f = findField(r.getClass(), "replayPaused"); if (f != null) { f.setBoolean(r, paused); if (!paused) AndroidPreviewPlaybackCompat.applySelectedSpeed(); return; } } catch (Throwable ignored) {} }
        Object e = editor();
        if (e != null) { try { Field f = findField(e.getClass(), "replayPaused"); if (f != null) { f.setBoolean(e, paused); if (!paused) AndroidPreviewPlaybackCompat.applySelectedSpeed(); markDirty(e); } } catch (Throwable ignored) {} }
    }

    public static void touchButton(double x, double y, int button) { onButton(x, y, button); }

    public static void touchMove(double x, double y) { onMove(x, y); }

    /**
     * Bands are measured up from the bottom edge. y in [height-50, height-31] scrubs, and y in
     * (height-31, height-4] hits buttons. Anything above height-72, between the two bands, or
     * below height-4 is ignored.
     */
    static void click(double x, double y) {
        if(!hud||!inReplay()) return;
        if(y<height-72) return;
        if(y>=height-50&&y<=height-31){scrub(x);return;}
        if(y<height-31||y>height-4) return;
        String act=hudActionAt(x); if(act==null) return;
        switch(act){
            case "PLAY": setPaused(!paused()); break;
            case "START": setTick(0); log("HUD START -> 0"); break;
            // 100 ticks are five seconds at the 20 ticks per second that format assumes; the
            // result is clamped to 0 and maxTick.
            case "BACK5": { int t=currentTick(), z=Math.max(0,t-100); setTick(z); log("HUD -5s "+t+" -> "+z); break; }
            case "FWD5": { int t=currentTick(), z=Math.min(maxTick(),t+100); setTick(z); log("HUD +5s "+t+" -> "+z); break; }
            case "END": { int z=maxTick(); setTick(z); log("HUD END -> "+z); break; }
            case "PREV_KF": AndroidEditor26Compat.navigateCameraKeyframe(false); break;
            case "ADD_KF": keyframeAdd(); break;
            case "DEL_KF": keyframeDelete(); break;
            case "NEXT_KF": AndroidEditor26Compat.navigateCameraKeyframe(true); break;
            case "VIEW": cycleView(); break;
            case "PATH": togglePath(); break;
            case "RENDER": break;
        }
    }

    /**
     * Lays the labels out left to right from x=34, advancing by each label's measured width, and
     * returns the action of the first entry whose span, widened by 3 px on each side, contains x.
     * The time label takes space but has no action. With the 6 px-per-character fallback, "||"
     * spans 34..46, so PLAY is hit for x in 31..49 and "|<" starts at 64.
     */
    private static String hudActionAt(double x) {
        String play = paused()?">":"||";
        String time = format(currentTick()/20.0);
        // Labels follow the HUD button row; entries with a null action are spacers.
        String[] labels={play,"   ","|<","   ","-5s","   ",time,"   ","+5s","   ",">|","    ","<KF","   ","+KF","   ","-KF","   ","KF>","    ","VIEW","   ","PATH","   ","RENDER"};
        String[] acts={"PLAY",null,"START",null,"BACK5",null,null,null,"FWD5",null,"END",null,"PREV_KF",null,"ADD_KF",null,"DEL_KF",null,"NEXT_KF",null,"VIEW",null,"PATH",null,"RENDER"};
        int left=34;
        for(int i=0;i<labels.length;i++){int w=Math.max(1,textWidth(labels[i])); if(acts[i]!=null&&x>=left-3&&x<=left+w+3) return acts[i]; left+=w;}
        return null;
    }

    /**
     * Asks the client font for width(String), trying both field names for the font; otherwise it
     * estimates 6 px per character. The result is never below 1.
     */
    private static int textWidth(String s) {
        try {
            Object mc = minecraft();
            if (mc != null) {
                Object font = null;
                for (String fn : new String[]{"font", "field_1772"}) { try { font = mc.getClass().getField(fn).get(mc); break; } catch (Throwable ignored) {} }
                if (font != null) {
                    for (Method m : font.getClass().getMethods()) { if (m.getName().equals("width") && m.getParameterCount()==1 && m.getParameterTypes()[0]==String.class) { Object r=m.invoke(font,s); if(r instanceof Number n) return Math.max(1,n.intValue()); } }
                }
            }
        } catch (Throwable ignored) {}
        return Math.max(1,s.length()*6);
    }

    /**
     * Maps x linearly between 32 and width-32, clamped to that span. With width 832 and x=432,
     * p=0.5, so a maxTick of 2000 seeks to tick 1000.
     */
    static void scrub(double x) { int l=32,r=Math.max(l+1,width-32); double p=Math.max(0,Math.min(1,(x-l)/(r-l))); setTick((int)Math.round(maxTick()*p)); }

    public static void keyframeAdd() { AndroidEditor26Compat.addCameraKeyframe(); }

    public static void keyframeDelete() { AndroidEditor26Compat.deleteCameraKeyframe(); }

    static void markDirty(Object e){ if(e==null)return; try{call(e,"markDirty");}catch(Throwable ignored){} }

    public static void undo(){ historyAction("undo","Undo"); }

    public static void redo(){ historyAction("redo","Redo"); }

    /**
     * Tries scene.method(Consumer) first, then scene.method(), then a no-argument method on the
     * editor itself, and reports "unavailable" when none exists.
     */
    private static void historyAction(String method,String label){
        Object editor=editor();
        if(editor==null){return;}

        long lock=0L;
        boolean acquired=false;
        try{
            Method acquireWrite=findMethodByNameAndCount(editor.getClass(),"acquireWrite",0);
            if(acquireWrite!=null){
                Object result=acquireWrite.invoke(editor);
                // The handle counts as acquired only when acquireWrite returns a number. Otherwise
                // 0 is passed to getCurrentScene and nothing is released.
                if(result instanceof Number n){lock=n.longValue();acquired=true;}
            }

            Object scene=null;
            Method getScene=findMethodByNameAndCount(editor.getClass(),"getCurrentScene",1);
            if(getScene!=null){
                scene=getScene.invoke(editor,lock);
            }
            if(scene!=null){
                Method historyMethod=findMethodByNameAndCount(scene.getClass(),method,1);
                if(historyMethod!=null){
                    // Lets the scene report its own description of the step as a status message.
                    Consumer<String> callback=(String desc)->{if(desc!=null&&!desc.isBlank())msg(desc);};
                    historyMethod.invoke(scene,callback);
                    markDirty(editor);
                    // The callback may already have posted a description; the generic label
                    // appears only once that message's 2500 ms have passed.
                    if(System.currentTimeMillis()>=statusUntil)msg(label);
                    return;
                }
                Method oldStyle=findMethodByNameAndCount(scene.getClass(),method,0);
                if(oldStyle!=null){
                    oldStyle.invoke(scene);
                    markDirty(editor);
                    msg(label);
                    return;
                }
            }

            Method editorMethod=findMethodByNameAndCount(editor.getClass(),method,0);
            if(editorMethod!=null){
                editorMethod.invoke(editor);
                msg(label);
                return;
            }
            msg(label+" unavailable");
        }catch(Throwable t){
            log(label+" failed: "+root(t));
            msg(label+" failed");
        }finally{
            if(acquired)release(editor,lock);
        }
    }

    /**
     * Matches on name and parameter count only, not on types, and returns the first declared
     * match, searching the subclass before its superclasses.
     */
    private static Method findMethodByNameAndCount(Class<?> type,String name,int count){
        Class<?> cur=type;
        while(cur!=null){
            for(Method m:cur.getDeclaredMethods()){
                if(m.getName().equals(name)&&m.getParameterCount()==count){
                    try{m.setAccessible(true);}catch(Throwable ignored){}
                    return m;
                }
            }
            cur=cur.getSuperclass();
        }
        return null;
    }

    /**
     * Reads the camera type from the options, gets the next value from the first cycling method
     * found on it, and passes that value to the first one-argument setter whose name matches.
     */
    static void cycleView(){
        try{
            Object mc=minecraft(); if(mc==null) return;
            Object opts=field(mc,"field_1690"); if(opts==null) opts=field(mc,"options"); if(opts==null) return;
            for(String mn:new String[]{"method_31044","getCameraType"}){
                try{
                    Object val=call(opts,mn);
                    if(val!=null){
                        Method next=null; for(String nn:new String[]{"method_31043","cycle","next"}){ try{next=val.getClass().getMethod(nn);break;}catch(Throwable ignored){} }
                        if(next!=null){ Object nv=next.invoke(val); for(Method m:opts.getClass().getMethods()){ if((m.getName().equals("setCameraType")||m.getName().equals("method_31043"))&&m.getParameterCount()==1){m.invoke(opts,nv);break;}}}
                        break;
                    }
                }catch(Throwable ignored){}
            }
            msg("Camera view changed");
        }catch(Throwable t){ log("View change failed: "+root(t)); }
    }

    /**
     * Any missing link, such as a null replayVisuals, surfaces as an exception and is logged
     * without a status message.
     */
    static void togglePath(){
        Object editor=editor(); if(editor==null) return;
        try{ Object visuals=field(editor,"replayVisuals"); Field f=findField(visuals.getClass(),"cameraPath"); boolean next=!f.getBoolean(visuals); f.setBoolean(visuals,next); markDirty(editor); msg("Camera path "+(next?"ON":"OFF")); }
        catch(Throwable t){ log("Path toggle failed: "+root(t)); }
    }

    public static void quickRenderMp4() {
        AndroidQuickRenderSpeedCompat.quickRenderMp4();
    }

    /**
     * Unwraps reflection wrappers and then follows causes to the deepest one, so logs name the
     * real failure.
     */
    static String root(Throwable t){ Throwable c=t; while(c instanceof InvocationTargetException ite&&ite.getCause()!=null)c=ite.getCause(); while(c.getCause()!=null&&c.getCause()!=c)c=c.getCause(); return c.getClass().getSimpleName()+": "+c.getMessage(); }
    /**
     * The message stays current for 2500 ms and is also logged.
     */
    static void msg(String s){ status=s; statusUntil=System.currentTimeMillis()+2500; log(s); }
    /**
     * Calls only no-argument methods, searching declared methods up the superclass chain, so
     * private and inherited methods are reachable.
     */
    static Object call(Object o, String n) throws Exception { if(o==null)throw new NullPointerException(n); for(Class<?>c=o.getClass();c!=null;c=c.getSuperclass()){ try{Method m=c.getDeclaredMethod(n); m.setAccessible(true); return m.invoke(o);}catch(NoSuchMethodException ignored){} } throw new NoSuchMethodException(n); }
    private static Field findField(Class<?> c,String n){ for(Class<?>k=c;k!=null;k=k.getSuperclass()){ try{Field f=k.getDeclaredField(n); f.setAccessible(true); return f;}catch(Throwable ignored){}} return null; }
    /**
     * Returns null both when the field is absent and when reading it fails.
     */
    private static Object field(Object o,String n){ try{Field f=findField(o.getClass(),n);return f==null?null:f.get(o);}catch(Throwable t){return null;} }

    /**
     * Prefers a five-argument method named fill. Otherwise it tries each five-argument method
     * whose first parameter is int until one invocation succeeds.
     */
    static void fill(Object g,int a,int b,int c,int d,int color)throws Exception{for(Method m:g.getClass().getMethods())if(m.getName().equals("fill")&&m.getParameterCount()==5){m.invoke(g,a,b,c,d,color);return;}for(Method m:g.getClass().getMethods())if(m.getParameterCount()==5&&m.getParameterTypes()[0]==int.class)try{m.invoke(g,a,b,c,d,color);return;}catch(Throwable ignored){}}
    static void draw(Object g,String s,int x,int y,int color)throws Exception{AndroidHud26Compat.draw(g,s,x,y,color);}
    /**
     * getCurrentScene is given the read handle, which is released even when it throws.
     */
    static Object currentScene(Object e) throws Exception { Object h=call(e,"acquireRead"); try { return e.getClass().getMethod("getCurrentScene",long.class).invoke(e,h); } finally { release(e,h); } }
    /**
     * Returns the index of the first track whose keyframeType prints with "Camera" in it, or -1
     * when there is none or on any error.
     */
    static int cameraTrack(Object s) { try { Object l=field(s,"keyframeTracks"); if(l instanceof List<?> tl){for(int i=0;i<tl.size();i++){Object t=tl.get(i);Object kt=field(t,"keyframeType");if(kt!=null&&String.valueOf(kt).contains("Camera"))return i;}} } catch(Throwable ignored){} return -1; }

    /**
     * Leaving replay closes the visuals overlay and ends any drag. Otherwise the overlay consumes
     * the move first; then a timeline drag, or else a HUD drag, scrubs to x.
     */
    public static void onMove(double x,double y){
        mx=x; my=y;
        if(!inReplay()){ AndroidVisualsCompat.forceClose(); drag=false; AndroidTimelineTouch26.onRelease(); return; }
        if(AndroidVisualsCompat.onMove(x,y)) return;
        if(AndroidTimelineTouch26.isDragging()) { AndroidTimelineTouch26.onMove(x,y); drag=true; }
        else if(drag) scrub(x);
    }

    /**
     * Button 0 is a press: a timeline hit starts a drag, and anything else goes to the HUD hit
     * test. A negative button or button 1 ends the drag.
     */
    public static void onButton(double x,double y,int button){
        mx=x; my=y;
        if(!inReplay()){ AndroidVisualsCompat.forceClose(); drag=false; AndroidTimelineTouch26.onRelease(); return; }
        if(AndroidVisualsCompat.onButton(x,y,button)) return;
        if(button==0){
            if(AndroidTimelineTouch26.onPress(x,y)){ drag=true; return; }
            click(x,y);
        } else if(button<0||button==1){ AndroidTimelineTouch26.onRelease(); drag=false; }
    }

    /**
     * Invokes the first public one-argument release method that accepts the handle, trying the
     * next one if an invocation fails.
     */
    private static void release(Object e,Object h){if(e==null||h==null)return;for(Method m:e.getClass().getMethods())if(m.getName().equals("release")&&m.getParameterCount()==1){try{m.invoke(e,h);return;}catch(Throwable ignored){}}}
}
