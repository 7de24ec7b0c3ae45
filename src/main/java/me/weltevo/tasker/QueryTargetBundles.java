/*
 * Converts QueryTarget objects to and from Bundle form and checks such bundles. A target is
 * written with Java serialization, deflated with TextUtils2 and Base64-encoded under the DATA key,
 * next to an integer version code. serializeTarget and deserializeTarget must stay exact inverses.
 * buildBundle can also publish variable keys for parameters, and extractTarget reads those keys
 * back to substitute values into the target's settings and job selector.
 */
package me.weltevo.tasker;

import android.content.Context;
import android.os.Bundle;

import android.util.Base64;
import app.support.AppSettings;
import app.util.Logger2;
import app.util.TextUtils2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Map;

import me.weltevo.exe.ExecutionEnv;
import me.weltevo.jobs.JobSelector;

public final class QueryTargetBundles {

   /**
    * deserialize query target
    */
   public static QueryTarget deserializeTarget(String serialized) throws IOException, ClassNotFoundException {
      // Steps run in the reverse order of serializeTarget: Base64 decode with default flags,
      // inflate, then Java deserialization. A stream holding another class fails the cast with
      // ClassCastException.
      byte[] bytes = Base64.decode(serialized, 0);
      bytes = TextUtils2.inflate(bytes);

      ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
      ObjectInputStream ois = new ObjectInputStream(bis);
      QueryTarget qt = (QueryTarget) ois.readObject();
      ois.close();
      return qt;
   }

   /**
    * Valid only when the version key is present and getInt yields something other than -1. Because
    * -1 is also the fallback getInt returns for a value of another type, a stored -1 is rejected
    * too. Errors are logged only when log is true.
    */
   public static boolean isValidBundle(Bundle bundle, boolean log) {
      if(bundle == null) {
         return false;
      }

      //check version
      if(!bundle.containsKey("me.weltevo.tasker.INT_VERSION_CODE")) {
         if(log) {
            final IllegalArgumentException ex = new IllegalArgumentException("missing: me.weltevo.tasker.INT_VERSION_CODE");
            Logger2.logError(68916672598723L, "tasker-bundle", ex);
         }
         return false;
      }

      final int versionCode = bundle.getInt("me.weltevo.tasker.INT_VERSION_CODE", -1);
      if(versionCode == -1) {
         if(log) {
            final IllegalArgumentException ex = new IllegalArgumentException("wrong datatype: me.weltevo.tasker.INT_VERSION_CODE");
            Logger2.logError(29529830529L, "tasker-bundle", ex);
         }
         return false;
      }

      return true;
   }

   /**
    * The version code comes from AppSettings and the target from serializeTarget. With
    * emitVariables, each variable name becomes a bundle key whose value is the parameter name, and
    * every variable name is registered as a variable key. Example: a map {p -> v} yields key v
    * with value p.
    */
   public static Bundle buildBundle(QueryTarget query, boolean emitVariables, Context context) throws IOException {
      final Bundle ret = new Bundle();

      //include API version
      final AppSettings s = AppSettings.getInstance(context);
      final int versionCode = s.getVersionCode();
      ret.putInt("me.weltevo.tasker.INT_VERSION_CODE", versionCode);

      //include query
      final String str = serializeTarget(query);
      ret.putString("me.weltevo.tasker.DATA", str);

      if(emitVariables) {
         //Attach dynamic variables to the matching parameters.
         final Map<String, String> params2vars = query.getVariables();
         for(Map.Entry<String, String> e : params2vars.entrySet()) {
            final String name = e.getKey();
            final String variable = e.getValue();
            ret.putString(variable, name);
         }
         final Collection<String> vars = params2vars.values();
         TaskerSender.ParamBundles.setVariableKeys(ret, vars.toArray(new String[vars.size()]));
      }

      return ret;
   }

   /**
    * Returns null when the bundle has no DATA string. For each parameter whose variable key holds
    * a string, that string is added to usedVar when one is given. It is substituted for the
    * parameter name in every argument setting, and in the job selector when the selector is
    * neither match-all nor exact-only. Variables absent from the bundle are skipped, and the
    * substituted selector replaces the target's matcher only at the end.
    */
   public static QueryTarget extractTarget(Bundle b, Collection<String> usedVar) throws IOException, ClassNotFoundException {
      //deserialize query
      final String data = b.getString("me.weltevo.tasker.DATA");
      if(data == null)
         return null;
      final QueryTarget qt = QueryTargetBundles.deserializeTarget(data);
      final Collection<ExecutionEnv.ParamSetting> settings = qt.getArguments();
      final Map<String, String> params2vars = qt.getVariables();
      JobSelector jobMatcher = null;
      if(qt.getJobMatcher() instanceof JobSelector) {
         JobSelector tmp = (JobSelector) qt.getJobMatcher();
         if(!tmp.isMatchAll() && !tmp.isExactOnly()) {
            jobMatcher = tmp; //to be replaced by Selectors with dynamic parameters
         }
      }

      for(Map.Entry<String, String> e : params2vars.entrySet()) {
         final String name = e.getKey();
         final String variable = e.getValue();
         final String value = b.getString(variable);
         if(value == null) {
            continue;
         }
         if(usedVar != null) {
            usedVar.add(value);
         }

         for(ExecutionEnv.ParamSetting ps : settings) {
            qt.replaceInSetting(ps, name, value);
         }
         if(jobMatcher != null) {
            jobMatcher=qt.replaceInSelector(jobMatcher, name, value);
         }
      }
      if(jobMatcher != null) {
         qt.setJobMatcher(jobMatcher);
      }

      return qt;
   }

   /**
    * The buffer starts at 1024 bytes and grows as needed. Closing the object stream flushes it
    * before the bytes are taken; they are then deflated and Base64-encoded with default flags.
    */
   public static String serializeTarget(QueryTarget target) throws IOException {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(target);
      oos.close();
      byte[] bytes = bos.toByteArray();
      bytes = TextUtils2.deflate(bytes);
      return Base64.encodeToString(bytes, 0);
   }
}
