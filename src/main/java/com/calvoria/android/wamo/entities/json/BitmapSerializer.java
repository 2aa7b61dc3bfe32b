/*
 * Jackson serializer that writes a Bitmap as a JSON string holding its JPEG bytes in Base64, or as
 * JSON null when the bitmap is null.
 */
package com.calvoria.android.wamo.entities.json;

import android.graphics.Bitmap;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapSerializer extends JsonSerializer<Bitmap> {

   @Inject
   public BitmapSerializer() {
   }

   @Override
   public void serialize(Bitmap bmp, JsonGenerator generator,
         SerializerProvider provider) throws IOException {
      if (bmp == null) {
         generator.writeNull();
      } else {
         ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
         // Quality 70 on the 0 to 100 JPEG scale gives smaller output at some loss of detail; the
         // byte stream grows as needed.
         bmp.compress( Bitmap.CompressFormat.JPEG, 70, imageOutputStream );
         // NO_WRAP keeps the Base64 text on one line, with no line feeds inside the JSON string.
         generator.writeString(Base64.encodeToString(imageOutputStream.toByteArray(),Base64.NO_WRAP));
      }

   }

}
