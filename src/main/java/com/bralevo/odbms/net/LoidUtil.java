/*
 * Packs and unpacks 64-bit object identifiers holding a 16-bit, a 16-bit and a 32-bit field, and
 * converts them to and from dotted strings.
 */
package com.bralevo.odbms.net;

public final class LoidUtil
{
    private static final String     NULL_LOID_STRING    =
        "0.0.0";
    
    public static int getDBID(long loid)
    {
        // The arithmetic shift sign-extends, so a set top bit yields a negative value.
        return (int)(loid >> 48);
    }

    public static int getOBJID1(long loid)
    {
        return (int)(loid << 16 >> 48);
    }

    public static long getOBJID2(long loid)
    {
        return loid << 32 >> 32;
    }

    public static String asString(long loid)
    {
        if (loid == 0) {
            return NULL_LOID_STRING;
        }
        
        StringBuffer sb = new StringBuffer(20);
        // Masks print each field unsigned: 0x0001000200000003 becomes "1.2.3".
        sb.append((loid >> 48) & 0xFFFF);
        sb.append('.');
        sb.append((loid << 16 >> 48) & 0xFFFF);
        sb.append('.');
        sb.append((loid << 32 >> 32) & 0xFFFFFFFFL);

        return sb.toString();
    }

    public static long valueOf(String str)
    {
        int firstDot = str.indexOf('.');
        int seRate = str.lastIndexOf('.');

        if (firstDot < 0 || seRate < 0)
        {
            throw new IllegalArgumentException(str);
        }

        String dbId       = str.substring(0, firstDot);
        String objId1     = str.substring(firstDot + 1, seRate);
        String objId2     = str.substring(seRate + 1);

        // The first field keeps only 15 bits and the last is added unmasked, so it must lie in
        // 0..4294967295 to stay within its own field.
        long loid = 
            ((new Long(dbId     ).longValue() & 32767) << 48) +
            ((new Long(objId1   ).longValue() & 65535) << 32) +
             (new Long(objId2   ).longValue());
        
        return loid;
    }
    
    public static final int hashCode(long loid) {
        return ((int)loid);
    }
    
}
