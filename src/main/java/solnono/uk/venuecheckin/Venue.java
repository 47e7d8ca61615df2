package solnono.uk.venuecheckin;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * A venue read from a signed check-in QR code; Serializable so it can be passed in an Intent.
 */
public class Venue implements Serializable
{
	public final String id;
	public final String name;

	private Venue(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * Expects "UKC19TRACING:<version>:<JWT>". The checks run in order: type, version, field count,
	 * header, signature, payload. The payload is read only after the signature verifies.
	 */
	public static Venue fromCode(String code) throws ClientException, IncorrectCodeTypeException, UnsupportedVersionException, MalformedCodeException, InvalidSignatureException
	{
		// 0. Validate the top level structure
		String[] fields = code.split(":");
		// Too few fields is reported as a different kind of code, not as a malformed one.
		if (fields.length < 2)
		{
			// Code doesn't have enough fields
			throw new IncorrectCodeTypeException();
		}

		String type = fields[0];
		if (!type.equals("UKC19TRACING"))
		{
			// Code is not of the right type
			throw new IncorrectCodeTypeException();
		}

		int version;
		try
		{
			version = Integer.parseInt(fields[1]);
		}
		catch (NumberFormatException e)
		{
			// Version code could not be interpreted as an integer
			throw new MalformedCodeException(e);
		}

		if (version != 1)
		{
			// Different version
			throw new UnsupportedVersionException();
		}

		// The field count is checked only after the version, so another version with a different
		// layout reports unsupported rather than malformed.
		if (fields.length != 3)
		{
			// Code doesn't have the right number of fields
			throw new MalformedCodeException();
		}

		String jwt = fields[2];

		// 1. Interpret the JWT
		String[] jwtFields = jwt.split("\\.");
		if (jwtFields.length != 3)
		{
			// JWT doesn't have the right number of fields
			throw new MalformedCodeException();
		}

		JsonElement jwtHeaderDocument;
		try
		{
			// The header should say we have ES256 with public key ID
			// YrqeLTq8z-ofH5nzlaSGnYRfB9bu9yPlWYU_2b6qXOQ
			jwtHeaderDocument = JsonParser.parseString(new String(Base64.decode(jwtFields[0], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
		}
		catch (JsonSyntaxException|IllegalArgumentException e)
		{
			// Badly formed base64 or JSON
			throw new MalformedCodeException(e);
		}
		try
		{
			// A different algorithm or key id is reported as unsupported, not malformed.
			if (!jwtHeaderDocument.getAsJsonObject().get("alg").getAsString().equals("ES256") ||
				!jwtHeaderDocument.getAsJsonObject().get("kid").getAsString().equals("YrqeLTq8z-ofH5nzlaSGnYRfB9bu9yPlWYU_2b6qXOQ"))
			{
				// Wrong signature algorithm or wrong public key
				throw new UnsupportedVersionException();
			}
		}
		catch (NullPointerException|ClassCastException|IllegalStateException e)
		{
			// Missing fields or wrong types
			throw new MalformedCodeException(e);
		}

		// Verify the signature
		try
		{
			// This is the public key
			byte[] encoded_public_key = Base64.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEVyPX5CqxSdg0JE/2O0wog0qmvza/GLVAxNmJROQwMjtzk1U5YESBvk7njod0LJwVTmw+w/aIRvvnQsB1w5CW1g==", Base64.NO_WRAP | Base64.NO_PADDING);

			KeyFactory keyFactory = KeyFactory.getInstance("EC");
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded_public_key);

			PublicKey publicKey = keyFactory.generatePublic(keySpec);

			Signature signature = Signature.getInstance("SHA256withECDSA");
			signature.initVerify(publicKey);

			// The signature covers the base64url header and payload text joined by '.', not their
			// decoded bytes.
			signature.update((jwtFields[0] + "." + jwtFields[1]).getBytes());

			// JWT ES256 signatures are raw 32-byte r followed by 32-byte s; Signature.verify needs
			// DER.
			byte[] raw_signature = Base64.decode(jwtFields[2], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			if (raw_signature.length < 64)
			{
				// Too short to hold r and s
				throw new MalformedCodeException();
			}
			byte[] der_signature = convertRawSignature(raw_signature);
			if (!signature.verify(der_signature))
			{
				// Signature doesn't validate
				throw new InvalidSignatureException();
			}
		}
		catch (NoSuchAlgorithmException|InvalidKeySpecException|InvalidKeyException|SignatureException e)
		{
			// Something went wrong with the validation
			throw new ClientException(e);
		}
		catch (IllegalArgumentException e)
		{
			// Badly formed base64
			throw new MalformedCodeException(e);
		}

		JsonElement jwtPayloadDocument;
		try
		{
			jwtPayloadDocument = JsonParser.parseString(new String(Base64.decode(jwtFields[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
		} catch (JsonSyntaxException e)
		{
			// Badly formed JSON
			throw new MalformedCodeException(e);
		}
		try
		{
			String id = jwtPayloadDocument.getAsJsonObject().get("id").getAsString();
			String name = jwtPayloadDocument.getAsJsonObject().get("opn").getAsString();

			return new Venue(id, name);
		}
		catch (NullPointerException | ClassCastException | IllegalStateException e)
		{
			// Missing fields or wrong types
			throw new MalformedCodeException(e);
		}
	}

	/**
	 * Turns a 64-byte r||s into a DER SEQUENCE of two INTEGERs. Leading zero bytes are stripped,
	 * and a 0x00 is prepended when the top bit is set. At most 2 + 2 * (2 + 33) = 72 bytes, so one
	 * length byte suffices. Example: r starting 0x00 0x9A gives size 31, then length 32 with a
	 * 0x00 prefix.
	 */
	private static byte[] convertRawSignature(byte[] raw_signature)
	{
		final int SEQUENCE_HEADER = 48;
		final int INTEGER_HEADER = 2;

		ByteBuffer result = ByteBuffer.allocate(72);
		result.put((byte)SEQUENCE_HEADER);
		result.put((byte)0); // Will fill this out later - sequence length

		int r_size = 32;
		while (raw_signature[32 - r_size] == 0)
		{
			--r_size;
		}

		result.put((byte)INTEGER_HEADER);
		if ((raw_signature[32 - r_size] & 0x80) != 0)
		{
			// Signed value is negative if top bit is set, so prepend a zero
			result.put((byte)(r_size+1));
			result.put((byte)0);
		}
		else
		{
			result.put((byte)r_size);
		}
		// Use offset and length to skip leading zero bytes
		result.put(raw_signature, 32 - r_size, r_size);

		int s_size = 32;
		while (raw_signature[64 - s_size] == 0)
		{
			--s_size;
		}

		result.put((byte)INTEGER_HEADER);
		if ((raw_signature[64 - s_size] & 0x80) != 0)
		{
			// Signed value is negative if top bit is set, so prepend a zero
			result.put((byte)(s_size+1));
			result.put((byte)0);
		}
		else
		{
			result.put((byte)s_size);
		}
		// Use offset and length to skip leading zero bytes
		result.put(raw_signature, 64 - s_size, s_size);

		// The sequence length excludes the two header bytes: 72 bytes written gives 70.
		int final_length = result.position();
		byte[] final_signature = new byte[final_length];
		((Buffer)result).rewind();
		result.get(final_signature);

		// Now go back and say how big the whole set is that I just wrote
		final_signature[1] = (byte)(final_length-2);
		return final_signature;
	}

	public static class InvalidSignatureException extends Exception { }
	public static class MalformedCodeException extends Exception
	{
		public MalformedCodeException() {}

		public MalformedCodeException(Throwable throwable) { super(throwable); }
	}
	public static class UnsupportedVersionException extends Exception { }
	public static class IncorrectCodeTypeException extends Exception { }
	public static class ClientException extends Exception
	{
		public ClientException() {}

		public ClientException(Throwable throwable) { super(throwable); }
	}
}
