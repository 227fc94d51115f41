/*
 * Immutable record of one channel as built by Channels.load, holding its id, display number, name,
 * category and logo path.
 */
package com.allalix.tv;

final class Channel {
   final String category;
   final String id;
   final String logo;
   final String name;
   final int number;

   Channel(String id, int number, String name, String category, String logo) {
      this.id = id;
      this.number = number;
      this.name = name;
      this.category = category;
      this.logo = logo;
   }
}
