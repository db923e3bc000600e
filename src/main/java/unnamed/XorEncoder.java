/*
 * XORs each character of str with the key, starting the key over when it runs out, and writes each
 * result as a zero-padded four-digit decimal number.
 */
package unnamed;

public final class XorEncoder
{
    public static String xorEncode(String str, String key)
    {
        int pos = 0;
        String keyStr = key;
        int[] chrArray = new int[str.length()];
        String strResult = "";
        String addCode = "";

        for (int i = 0; i < str.length();)
        {
            if (pos == keyStr.length())
            {
                pos = 0;
            }

            chrArray[i] = str.charAt(i) ^ keyStr.charAt(pos);

            i++;
            pos++;
        }

        // Example: 'A' (65) with key 'B' (66) gives 3, written as "0003", so a five-character
        // input yields 20 digits.
        for (int i = 0; i < str.length(); i++)
        {
            if (chrArray[i] < 10)
            {
                addCode = "000" + chrArray[i];
            }
            else if (chrArray[i] < 100)
            {
                addCode = "00" + chrArray[i];
            }
            else if (chrArray[i] < 1000)
            {
                addCode = "0" + chrArray[i];
            }

            strResult += addCode;
        }

        return strResult;
    }
}
