/*
 * Keeps a static set of referring objects in a vector, skipping duplicate adds and removals of
 * unknown objects. Every method locks the class, then the vector. After disable, adds and removes
 * do nothing.
 */
package com.pelvaro.client;

import java.util.Vector;

public final class SystemExitManager {
   private static boolean enabled;
   private static Vector objectVector;

   private SystemExitManager() {
   }

   public static synchronized void addObject(Object referringObject) {
      if(enabled) {
         synchronized(objectVector) {
            if(!objectVector.contains(referringObject)) {
               objectVector.addElement(referringObject);
            }

         }
      }
   }

   public static synchronized void removeObject(Object referringObject, int exitCode) {
      if(enabled) {
         synchronized(objectVector) {
            if(objectVector.contains(referringObject)) {
               objectVector.removeElement(referringObject);
               if(objectVector.isEmpty()) {
                  ;
               }
            }

         }
      }
   }

   public static synchronized void disable() {
      // Adds and removes test this flag before touching the vector, so the vector set to null
      // below is never dereferenced.
      enabled = false;
      objectVector = null;
   }

   static {
      // Registration starts enabled, so objects can be added with no setup call.
      enabled = true;
      objectVector = new Vector();
   }
}
