/*
 * Loads the signed-in user's channel list from the server, merges optional catalog overrides,
 * filters and sorts the result, and caches it in static state along with an asset base and list
 * version. Until load succeeds, all returns an empty list and assetBase an empty string, so
 * logoUrl builds on the server address. changedOnServer compares the cached version with a fresh
 * one so callers can decide when to reload. The remaining helpers search or group whatever list
 * they are given.
 */
package com.allalix.tv;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Channels {
   /**
    * Replaced whole under the class lock and never changed in place; it starts empty so all() can
    * be called before any load.
    */
   private static List<Channel> list = Collections.emptyList();
   private static String assetBase = "";
   /**
    * Stays null until a load whose version fetch succeeds; while it is null, changedOnServer
    * reports false.
    */
   private static String version = null;

   private Channels() {
   }

   static synchronized List<Channel> all() {
      return list;
   }

   /**
    * Returns null on any exception, a non-200 status, a missing body or a value that is not 8 to
    * 64 lowercase hex characters, so callers only need a null check.
    */
   static String fetchVersion(Context context) {
      try {
         Net.Reply reply = Net.call(context, "GET", "api/channels/version", null);
         if (reply.code == 200 && reply.json != null) {
            String candidate = reply.json.optString("version", "");
            // The minimum of 8 matters because load cuts the first 8 characters off as the logo
            // cache suffix.
            if (candidate.matches("[0-9a-f]{8,64}")) {
               return candidate;
            }
         }
      } catch (Exception ignored) {
      }

      return null;
   }

   /**
    * The network call runs outside the lock so a slow server does not block all(). The result is
    * true only when both versions are known and differ, so an unknown version on either side
    * counts as unchanged.
    */
   static boolean changedOnServer(Context context) {
      String latest = fetchVersion(context);
      synchronized (Channels.class) {
         String current = version;
         return latest != null && current != null && !latest.equals(current);
      }
   }

   static synchronized String assetBase() {
      return assetBase;
   }

   /**
    * Steps run in order: session check, version, channel list, catalog. Both a 401 and an
    * unauthenticated session throw SessionExpired, and other failures throw IOException. Cached
    * state changes only at the very end, so any failure keeps the previous list.
    */
   static List<Channel> load(Context context) throws IOException, SessionExpired {
      Net.Reply session = Net.call(context, "GET", "api/auth/session", null);
      if (session.code != 401 && session.json != null && session.json.optBoolean("authenticated")) {
         String rawAssetBase = session.json.optString("assetBase", "");
         String newAssetBase;
         // Only https bases are kept; anything else becomes empty and sends logoUrl to the server
         // address.
         if (rawAssetBase.startsWith("https://")) {
            newAssetBase = rawAssetBase;
         } else {
            newAssetBase = "";
         }

         // Null here means logos get no version suffix and the cached version becomes null.
         String newVersion = fetchVersion(context);
         Net.Reply channelsReply = Net.call(context, "GET", "api/channels", null);
         if (channelsReply.code == 401) {
            throw new SessionExpired();
         } else if (channelsReply.code != 200) {
            throw new IOException(channelsReply.error("The channel list could not be loaded."));
         } else {
            JSONArray entries;
            try {
               entries = new JSONArray(channelsReply.text);
            } catch (Exception e) {
               throw new IOException("The server sent an unreadable channel list.");
            }

            // Optional catalog whose entries override the per-channel fields by id.
            Map<String, JSONObject> catalog = new HashMap<>();

            // Any catalog failure is ignored and leaves the map empty, so channels keep their own
            // fields; when ids repeat, the later catalog entry wins.
            try {
               Net.Reply catalogReply = Net.call(context, "GET", "channel-catalog.json", null);
               if (catalogReply.code == 200) {
                  JSONArray catalogEntries = new JSONArray(catalogReply.text);

                  for(int i = 0; i < catalogEntries.length(); ++i) {
                     JSONObject catalogEntry = catalogEntries.optJSONObject(i);
                     if (catalogEntry != null && catalogEntry.has("id")) {
                        catalog.put(catalogEntry.optString("id"), catalogEntry);
                     }
                  }
               }
            } catch (Exception ignored) {
            }

            List<Channel> channels = new ArrayList<>();

            for(int i = 0; i < entries.length(); ++i) {
               JSONObject entry = entries.optJSONObject(i);
               // Entries without an "available" key are kept; only an explicit false drops them.
               if (entry != null && entry.optBoolean("available", true)) {
                  String channelId = entry.optString("id", "");
                  // Ids must be "ch" plus 1 to 4 digits, such as "ch0042"; other entries are
                  // skipped, which also guarantees parseNumber sees only digits.
                  if (channelId.matches("ch[0-9]{1,4}")) {
                     JSONObject source;
                     // With a catalog match, each field is read from the catalog and falls back to
                     // the list entry; without one, both lookups read the entry.
                     if (catalog.containsKey(channelId)) {
                        source = catalog.get(channelId);
                     } else {
                        source = entry;
                     }

                     // Example: if neither the catalog nor the entry has a number, id "ch0042"
                     // yields 42.
                     int number = source.optInt("number", entry.optInt("number", parseNumber(channelId)));
                     String name = source.optString("name", entry.optString("name", channelId));
                     String category = source.optString("category", entry.optString("category", "Other"));
                     String logo = source.optString("logo", entry.optString("logo", ""));
                     // The pattern accepts only "/channel-logos/" plus this channel's own id plus a
                     // .jpg, .png or .webp extension, for example "/channel-logos/ch7.png" for
                     // ch7; any other logo is cleared.
                     if (!logo.matches("/channel-logos/" + channelId + "\\.(jpg|png|webp)")) {
                        logo = "";
                     } else if (newVersion != null) {
                        // Example: version "a1b2c3d4e5" turns "/channel-logos/ch7.png" into
                        // "/channel-logos/ch7.png?v=a1b2c3d4".
                        logo = logo + "?v=" + newVersion.substring(0, 8);
                     }

                     // The "Other" default above covers only a missing key; an explicitly empty
                     // category is replaced here.
                     if (category.isEmpty()) {
                        category = "Other";
                     }

                     channels.add(new Channel(channelId, number, name, category, logo));
                  }
               }
            }

            // Ordering by number and then id keeps channels that share a number in a fixed order,
            // and indexOfNumber finds the first of them.
            Collections.sort(channels, (first, second) -> {
               if (first.number != second.number) {
                  return Integer.compare(first.number, second.number);
               } else {
                  return first.id.compareTo(second.id);
               }
            });
            // All three fields are swapped together under the class lock, so readers never pair a
            // list with another load's version or base.
            synchronized (Channels.class) {
               list = Collections.unmodifiableList(channels);
               assetBase = newAssetBase;
               version = newVersion;
            }

            return channels;
         }
      } else {
         throw new SessionExpired();
      }
   }

   /**
    * The result always starts with "All channels", followed by each distinct category in order of
    * first appearance; a category with that same name is not added twice.
    */
   static List<String> categories(List<Channel> channels) {
      LinkedHashSet<String> categories = new LinkedHashSet<>();
      categories.add("All channels");

      for (Channel channel : channels) {
         categories.add(channel.category);
      }

      return new ArrayList<>(categories);
   }

   /**
    * Linear scan that returns -1 when no channel has the id; a null id also gives -1.
    */
   static int indexOf(List<Channel> channels, String id) {
      for (int i = 0; i < channels.size(); i++) {
         if (channels.get(i).id.equals(id)) {
            return i;
         }
      }

      return -1;
   }

   static int indexOfNumber(List<Channel> channels, int number) {
      for (int i = 0; i < channels.size(); i++) {
         if (channels.get(i).number == number) {
            return i;
         }
      }

      return -1;
   }

   static String logoUrl(Context context, Channel channel) {
      if (channel.logo.isEmpty()) {
         return "";
      } else {
         String base = assetBase();
         if (!base.isEmpty()) {
            base = base + channel.logo;
         } else {
            // Logo paths start with "/", the server address already ends with one.
            base = Net.server(context) + channel.logo.substring(1);
         }

         return base;
      }
   }

   /**
    * Drops the "ch" prefix; any parse failure yields 0, and validated ids of at most 4 digits
    * cannot overflow.
    */
   private static int parseNumber(String id) {
      try {
         return Integer.parseInt(id.substring(2));
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Thrown by load when the session is missing or rejected, carrying a fixed sign-in prompt as
    * its message.
    */
   static final class SessionExpired extends Exception {
      SessionExpired() {
         super("Please sign in again.");
      }
   }
}
