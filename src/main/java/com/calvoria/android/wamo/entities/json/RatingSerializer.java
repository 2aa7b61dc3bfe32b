/*
 * Jackson serializer that writes a Rating as a JSON string of its identifier character, the same
 * form RatingDeserializer matches when reading.
 */
package com.calvoria.android.wamo.entities.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.calvoria.android.wamo.enums.Rating;

import java.io.IOException;

public class RatingSerializer extends JsonSerializer<Rating> {

   @Override
   public void serialize(Rating rating, JsonGenerator jsonGenerator,
         SerializerProvider provider) throws IOException {
      // For LOVE this writes "L", and for INDIFFERENT it writes "I".
      jsonGenerator.writeString(String.valueOf(rating.getIdentifier()));
   }

}
