package solnono.uk.venuecheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class VenueTest {
  @Test public void realCodesGiveTheirVenue() throws Exception {
    Venue barnardCastle = Venue.fromCode(TestApp.BARNARD_CASTLE);
    assertEquals("5Y3V42M5", barnardCastle.id);
    assertEquals("Barnard Castle", barnardCastle.name);
    Venue faceOfBeauty = Venue.fromCode(TestApp.FACE_OF_BEAUTY);
    assertEquals("5V9PWV9R", faceOfBeauty.id);
    assertEquals("Face of Beauty", faceOfBeauty.name);
  }

  @Test public void badCodesThrowTheirError() {
    String[] parts = TestApp.BARNARD_CASTLE.split("[:.]");
    String payloadAndSignature = "." + parts[3] + "." + parts[4];
    assertThrows(Venue.IncorrectCodeTypeException.class, () -> Venue.fromCode("https://example.org/menu"));
    assertThrows(Venue.UnsupportedVersionException.class, () -> Venue.fromCode(TestApp.BARNARD_CASTLE.replace(":1:", ":2:")));
    assertThrows(Venue.UnsupportedVersionException.class, () -> Venue.fromCode("UKC19TRACING:1:" + header("{\"alg\":\"HS256\",\"kid\":\"YrqeLTq8z-ofH5nzlaSGnYRfB9bu9yPlWYU_2b6qXOQ\"}") + payloadAndSignature));
    assertThrows(Venue.UnsupportedVersionException.class, () -> Venue.fromCode("UKC19TRACING:1:" + header("{\"alg\":\"ES256\",\"kid\":\"another\"}") + payloadAndSignature));
    assertThrows(Venue.MalformedCodeException.class, () -> Venue.fromCode("UKC19TRACING:x:" + parts[2]));
    assertThrows(Venue.MalformedCodeException.class, () -> Venue.fromCode("UKC19TRACING:1:" + parts[2] + "." + parts[3]));
    assertThrows(Venue.MalformedCodeException.class, () -> Venue.fromCode("UKC19TRACING:1:" + header("{\"alg\":\"ES256\"}") + payloadAndSignature));
    // Parts that are not base64url (a lone last character), and a signature shorter than 64 bytes.
    assertThrows(Venue.MalformedCodeException.class, () -> Venue.fromCode("UKC19TRACING:1:a" + payloadAndSignature));
    assertThrows(Venue.MalformedCodeException.class, () -> Venue.fromCode("UKC19TRACING:1:" + parts[2] + "." + parts[3] + ".a"));
    assertThrows(Venue.MalformedCodeException.class, () -> Venue.fromCode("UKC19TRACING:1:" + parts[2] + "." + parts[3] + "." + parts[4].substring(0, 8)));
    String changedPayload = TestApp.withCharacterChanged(TestApp.BARNARD_CASTLE, TestApp.BARNARD_CASTLE.indexOf(parts[3]) + 10);
    assertThrows(Venue.InvalidSignatureException.class, () -> Venue.fromCode(changedPayload));
  }

  private static String header(String json) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes());
  }
}
