/*
 * Jackson deserializer that turns the current text token into the Rating whose one-character
 * identifier matches it, ignoring case and surrounding whitespace.
 */
package com.calvoria.android.wamo.entities.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.calvoria.android.wamo.enums.Rating;

import java.io.IOException;
import java.util.Locale;

public class RatingDeserializer extends JsonDeserializer<Rating> {

   @Override
   public Rating deserialize(JsonParser jp, DeserializationContext ctxt)
         throws IOException {
      // Scans every rating in declaration order; a token of " w " trims and upper-cases to "W" and
      // returns WANT. Unmatched text, such as "LOVE", yields null rather than an error.
      for (Rating value : Rating.values()) {
         if (String.valueOf(value.getIdentifier()).toUpperCase(Locale.getDefault())
               .equals(jp.getText().trim().toUpperCase(Locale.getDefault()))) {
            return value;
         }
      }
      return null;
   }
}
