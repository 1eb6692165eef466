/*
 * Validates and parses dash-separated, UUID-shaped license keys. A key must match the UUID
 * pattern, and its second group must repeat two characters of a checksum over the first group.
 * Characters taken from groups 3 and 4 act as indexes into group 5, which must spell one of the
 * fixed four-letter identifier groups. KKKeyItem runs these checks in its constructor, then
 * compares an MD5 of a rewritten copy of the key, decodes an issue date from the end of group 5
 * through KKKeyItemTime, and maps the identifier to a validity period in days. daysRemaining,
 * valid and the date formatters derive expiry from that date and period, all through lookup tables
 * shared in the companion object.
 */
package org.example

import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.util.decodeBase64
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class KKKeyUtils {
    companion object {

        /**
         * Maps a single letter to an index from 0 to 25 into group 5. Characters not in the map,
         * such as digits, look up as null, which diffIdentifier treats as index 0.
         */
        private val intMap = mapOf(
            "H" to 0, "V" to 1, "G" to 2, "Z" to 3, "R" to 4, "M" to 5, "I" to 6, "O" to 7, "S" to 8,
            "D" to 9, "A" to 10, "Q" to 11, "Y" to 12, "N" to 13, "X" to 14, "K" to 15, "U" to 16,
            "W" to 17, "E" to 18, "P" to 19, "C" to 20, "J" to 21, "L" to 22, "F" to 23, "T" to 24, "B" to 25
        )
        /**
         * Per-letter weights for group1Sums; any character not listed, including every digit,
         * weighs 0 through the elvis fallback.
         */
        private val charMap = mapOf(
            'A' to 23, 'B' to 10, 'C' to 87, 'D' to 35, 'E' to 85, 'F' to 28, 'G' to 16, 'H' to 97, 'I' to 83, 'J' to 65,
            'K' to 8, 'L' to 78, 'M' to 92, 'N' to 45, 'O' to 50, 'P' to 11, 'Q' to 42, 'R' to 55, 'S' to 62, 'T' to 59,
            'U' to 81, 'V' to 56, 'W' to 27, 'X' to 79, 'Y' to 98, 'Z' to 77
        )

        /**
         * Keyed by year * 100 + month; KKKeyItemTime searches it in reverse, from the last
         * character of group 5 back to the key. All values are distinct, so at most one entry
         * matches.
         */
        private val timeMap = mapOf(
            202504 to "B", 202505 to "V", 202506 to "R", 202507 to "F", 202508 to "L", 202509 to "Y",
            202510 to "K", 202511 to "O", 202512 to "S", 202601 to "Q", 202602 to "A", 202603 to "D",
            202604 to "M", 202605 to "N", 202607 to "U", 202608 to "I", 202609 to "X", 202610 to "W",
            202611 to "E", 202612 to "P", 202701 to "C", 202702 to "J", 202703 to "G", 202704 to "Z",
            202705 to "T", 202706 to "H", 202707 to "2", 202708 to "8", 202709 to "9", 202710 to "3",
            202711 to "1", 202712 to "0", 202801 to "5", 202802 to "4", 202803 to "7", 202804 to "6"
        )

        private val timeMapTemporary = mapOf(
            202507 to "5", 202508 to "Z", 202509 to "8", 202510 to "O", 202511 to "6", 202512 to "U",
            202601 to "T", 202602 to "F", 202603 to "P", 202604 to "S", 202605 to "X", 202606 to "G",
            202607 to "N", 202608 to "4", 202609 to "W", 202610 to "Q", 202611 to "I", 202612 to "0",
            202701 to "1", 202702 to "9", 202703 to "2", 202704 to "B", 202705 to "7", 202706 to "H",
            202707 to "K", 202708 to "J", 202709 to "M", 202710 to "E", 202711 to "Y", 202712 to "R",
            202801 to "L", 202802 to "3", 202803 to "A", 202804 to "D", 202805 to "C", 202806 to "V"
        )


        private var timeMap2DayTemporary = mapOf(
            0 to "4", 1 to "5", 2 to "7", 3 to "3", 4 to "Z", 5 to "K", 6 to "V", 7 to "W",
            8 to "M", 9 to "N", 10 to "S", 11 to "Y", 12 to "O", 13 to "Q", 14 to "R", 15 to "6",
            16 to "X", 17 to "G", 18 to "8", 19 to "L", 20 to "E", 21 to "2", 22 to "1",
            23 to "P", 24 to "U", 25 to "A", 26 to "I", 27 to "F", 28 to "J", 29 to "0",
            30 to "C", 31 to "T"
        )

        /**
         * Inverse of intMap: index back to letter.
         */
        private val intMap2 = mapOf(
            0 to "H", 1 to "V", 2 to "G", 3 to "Z", 4 to "R", 5 to "M", 6 to "I", 7 to "O", 8 to "S",
            9 to "D", 10 to "A", 11 to "Q", 12 to "Y", 13 to "N", 14 to "X", 15 to "K", 16 to "U",
            17 to "W", 18 to "E", 19 to "P", 20 to "C", 21 to "J", 22 to "L", 23 to "F", 24 to "T", 25 to "B"
        )

        /**
         * Reverse-searched by KKKeyItemTime to turn the second-to-last character of group 5 into a
         * day of month from 0 to 31; values are distinct.
         */
        private var timeMap2Day = mapOf(
            0 to "2", 1 to "9", 2 to "M", 3 to "L", 4 to "X", 5 to "N", 6 to "W", 7 to "7",
            8 to "8", 9 to "3", 10 to "4", 11 to "6", 12 to "J", 13 to "T", 14 to "R", 15 to "G",
            16 to "U", 17 to "B", 18 to "H", 19 to "P", 20 to "Z", 21 to "E", 22 to "0",
            23 to "F", 24 to "5", 25 to "1", 26 to "S", 27 to "K", 28 to "I", 29 to "Y",
            30 to "C", 31 to "Q"
        )

        /**
         * The position of a group in this list sets the validity period in KKKeyItem: index 0
         * gives 8 days, 1 gives 31, 2 gives 63, 3 gives 183, 4 gives 368, 5 gives 1104, and 6
         * gives 0, which marks the key invalid.
         */
        private val KeyFormatIdentifierList = listOf(
            listOf('A', 'M', 'T', 'Y'),
            listOf('Q', 'N', 'E', 'G'),
            listOf('R', 'B', 'J', 'W'),
            listOf('I', 'V', 'O', 'L'),
            listOf('U', 'X', 'Z', 'D'),
            listOf('K', 'L', 'G', 'R'),
            listOf('Y', 'R', 'D', 'H'))

        /**
         * Both of these identifiers are checked before the list in getIdentifierName and get a
         * validity period of -1, meaning no expiry.
         */
        private val KeyFormatIdentifier = listOf('K', 'F', 'C', 'H')
        private val KeyFormatIdentifier2 = listOf('P', 'D', 'S', 'P')
        /**
         * Appears only in KKKeyItem's period chain, where it also maps to -1.
         */
        private val KeyFormatIdentifierMustVerify = listOf('M', 'V', 'U', 'S')

        /**
         * Null returns false. matches needs the whole string to fit, the first group allows hex
         * only, the other groups allow any letter or digit, and case is ignored.
         */
        fun iskkUUID(uuid: String?): Boolean {
            if (uuid == null) return false
            return try {
                Regex("[0-9A-F]{8}-[0-9A-Z]{4}-[0-9A-Z]{4}-[0-9A-Z]{4}-[0-9A-Z]{12}", RegexOption.IGNORE_CASE)
                    .matches(uuid)
            } catch (e: Exception) {
                false
            }
        }

        fun getKeyFormatIdentifierList(): List<List<Char>> = KeyFormatIdentifierList


        /**
         * Each character adds its weight, plus 1 more when the weight is divisible by 3. For
         * example, "00000000" has eight zero weights, each adding 1, so the sum is 8, which is
         * padded to "8232210521". With at most eight characters the sum has at most three digits,
         * and short sums are padded, so index 2 always exists.
         */
        private fun group1Sums(group1: String): String {
            var sum = 0
            for (char in group1) {
                val value = charMap[char] ?: 0
                val adjustedValue = if (value == 2 || value == 4 || value == 9) value + 6 else value
                if (adjustedValue % 3 == 0) sum += 1
                sum += adjustedValue
            }
            val sumStr = sum.toString()
            return if (sumStr.length <= 2) "$sumStr${"232210521"}" else sumStr
        }

        /**
         * Matches when the characters of group 5 at the four indexes equal the group's four
         * characters in order. A null index falls back to 0, and an index past the end of group 5
         * gives null from getOrNull, so it never matches.
         */
        private fun diffIdentifier(
            part5Chars: CharArray,
            identifierGroup: List<Char>,
            index0: Int?,
            index1: Int?,
            index2: Int?,
            index3: Int?
        ): String? {
            if (part5Chars.size < 4 || identifierGroup.size != 4) return null
            if (part5Chars.getOrNull(index0 ?: 0) == identifierGroup[0] &&
                part5Chars.getOrNull(index1 ?: 0) == identifierGroup[1] &&
                part5Chars.getOrNull(index2 ?: 0) == identifierGroup[2] &&
                part5Chars.getOrNull(index3 ?: 0) == identifierGroup[3]) {
                return identifierGroup.joinToString("-")
            }
            return null
        }

        /**
         * Index sources: group 3 positions 1 and 2, and group 4 positions 1 and 3. The four
         * characters are looked up in intMap. The groups share letters, so the order of checks
         * matters: the first matching group wins.
         */
        fun getIdentifierName(token: String?): String? {
            if (token == null || !iskkUUID(token)) return null
            val parts = token.uppercase().split("-")
            if (parts.size != 5) return null
            val part5Chars = parts[4].toCharArray()
            val part3 = parts[2]
            val part4 = parts[3]
            val index0 = intMap[part3[1].toString()]
            val index1 = intMap[part3[2].toString()]
            val index2 = intMap[part4[1].toString()]
            val index3 = intMap[part4[3].toString()]

            // Returns the identifier itself, not the diffIdentifier result; the two strings are
            // equal.
            diffIdentifier(part5Chars, KeyFormatIdentifier, index0, index1, index2, index3)?.let { return KeyFormatIdentifier.joinToString("-") }
            diffIdentifier(part5Chars, KeyFormatIdentifier2, index0, index1, index2, index3)?.let { return KeyFormatIdentifier2.joinToString("-") }

            for (keyFormatIdentifier in getKeyFormatIdentifierList()) {
                diffIdentifier(part5Chars, keyFormatIdentifier, index0, index1, index2, index3)?.let {
                    return keyFormatIdentifier.joinToString("-")
                }
            }
            return null
        }

        /**
         * Any exception, such as an out-of-range index, is caught and reported as an invalid key.
         */
        fun isValidateKKKey(modifiedUUID: String?): Boolean {
            try {
                if (modifiedUUID == null || !iskkUUID(modifiedUUID)) return false
                val parts = modifiedUUID.uppercase().split("-")
                if (parts.size != 5) return false

                val part1 = parts[0]
                val part2 = parts[1]

                val part1Sum = group1Sums(part1)

                // Continuing the group1Sums example, "8232210521" requires group 2 to start with
                // '8' and to have '3' at index 2. The regex makes group 2 exactly four characters
                // long, so getOrNull(2) always finds a character.
                if (part2[0] != part1Sum[0]) return false
                if ((part2.getOrNull(2) ?: part2[1]) != part1Sum[2]) return false

                return getIdentifierName(modifiedUUID) != null
            } catch (e: Exception) {
                return false
            }
        }

        /**
         * Turns an identifier into a label by decoding a fixed Base64 string. List entry 6, null
         * and unknown identifiers all fall through to the else branch.
         */
        fun getIdentifierFlag(identifier: String?): String {
            return when {
                identifier == KeyFormatIdentifier2.joinToString("-") -> decodeBase64("5rC7\nb3c45L7b3c\nmF")
                identifier == KeyFormatIdentifier.joinToString("-") -> decodeBase64("5r7b3c\nC4\n7b3c57\nb3cLm7\nb3cF")

                identifier == getKeyFormatIdentifierList()[0].joinToString("-") -> decodeBase64("5Z\n\nG\no5\n\nY2\nh")
                identifier == getKeyFormatIdentifierList()[1].joinToString("-") -> decodeBase64("5pECO\nyIECO5Y2\rh\n")
                identifier == getKeyFormatIdentifierList()[2].joinToString("-") -> decodeBase64("5a2jE\nCO5\nY2h\n")
                identifier == getKeyFormatIdentifierList()[3].joinToString("-") -> decodeBase64("5Y2\nE\nCOK5EC\nOb\nm0")
                identifier == getKeyFormatIdentifierList()[4].joinToString("-") -> decodeBase64("5L\nECOiA5\nbE\nCOm0")
                identifier == getKeyFormatIdentifierList()[5].joinToString("-") -> decodeBase64("5LiEC\nOJ5b\nmECO\n0")
                else -> decodeBase64("5pECOegE\nCO5pWI")
            }
        }

        /**
         * Null becomes an empty key, which leaves every time field at 0.
         */
        fun getTime(modifiedUUID: String?): KKKeyItemTime{
            return KKKeyItemTime(modifiedUUID ?: "")
        }

        /**
         * Null becomes an empty key, which fails isValidateKKKey, so the item is marked
         * unqualified.
         */
        fun parseKKKey(modifiedUUID: String?): KKKeyItem {
            return KKKeyItem(modifiedUUID ?: "")
        }

        /**
         * Returns null for null or empty input. The BigInteger hex form drops leading zeros, so
         * without fillZero the result can be shorter than 32 characters. Kotlin's toByteArray
         * encodes as UTF-8.
         */
        fun generateMD5(input: String?, fillZero :Boolean=false): String? {
            if (input.isNullOrEmpty()) return null
            return try {
                val md = MessageDigest.getInstance("MD5")
                md.update(input.toByteArray())
                val bytes = md.digest()
                var hash = BigInteger(1, bytes).toString(16)
                if (fillZero){
                    while (hash.length < 32) {
                        hash = "0$hash"
                    }
                }
                hash
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Returns its argument unchanged.
         */
        fun generateKKKey(uuid: String? = null): String? {
            return uuid
        }

        /**
         * All fields are filled by the secondary constructor; a failed parse leaves them at 0.
         */
        data class KKKeyItemTime(
            var key: String,
            var day: Int = 0,
            var month: Int = 0,
            var year: Int = 0,
            var date: Long = 0L,
        ) {
            constructor(key: String) : this(key, 0, 0, 0, 0L) {
                try {
                    // Removes every character that is not a letter, digit or dash, and uppercases
                    // the rest so it can match the table values.
                    val key_ = key.replace(Regex("[^0-9A-Za-z-]"), "").uppercase(Locale.getDefault())
                    val parts = key_.uppercase(Locale.getDefault()).split("-").toMutableList()
                    val last = parts.lastOrNull() ?: ""
                    // A final group shorter than three characters leaves all fields at 0.
                    if(last.length <= 2){
                        return
                    }
                    val timePart = last.last().toString()
                    val dayPart = last[last.length - 2].toString()
                    var dateInt = 0
                    // return@forEach only skips to the next entry, but the values are distinct, so
                    // at most one key is assigned. With no match, dateInt stays 0, so year and
                    // month become 0.
                    timeMap.forEach { (k, v) ->
                        if (v == timePart) {
                            dateInt = k
                            return@forEach
                        }
                    }
                    timeMap2Day.forEach { (k, v) ->
                        if (v == dayPart) {
                            day = k
                            return@forEach
                        }
                    }
                    // For example, 202507 gives year 2025 and month 7.
                    year = dateInt / 100
                    month = dateInt % 100
                    // Calendar months start at 0, so 1 is subtracted. The result is local
                    // midnight, and the default lenient calendar rolls day 0 back to the last day
                    // of the previous month.
                    val calendar = Calendar.getInstance().apply {
                        set(Calendar.YEAR, year)
                        set(Calendar.MONTH, month - 1)
                        set(Calendar.DAY_OF_MONTH, day)
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }
                    date = calendar.timeInMillis
                }catch (e: Exception){
                }
            }
        }


        /**
         * _valid_value tracks whether the key passed all checks, and _isAlgorithmQualified tracks
         * whether it passed the structural and hash checks; both start true.
         */
        data class KKKeyItem(
            var key:String,
            var day:Int = 0,
            var month:Int = 0,
            var year:Int = 0,
            var date:Long = 0L,
            var md5:String? = null,
            var parts:MutableList<String> = mutableListOf(),
            var identifier:String? = null,
            var validPeriod:Long = -1L,private var _valid_value:Boolean = true,private var _isAlgorithmQualified:Boolean = true
            ) {
            /**
             * parts splits the raw uppercased key, and _valid_value runs the full isValidateKKKey
             * check before the body starts.
             */
            constructor(key: String) : this(
                key,
                parts = key.uppercase(Locale.getDefault()).split("-").toMutableList(),
                _valid_value = isValidateKKKey(key)
            ) {
                try {
                    val key_ = key.filter { it in '0'..'9' || it in 'A'..'Z' || it in 'a'..'z' || it == '-' }.uppercase(Locale.getDefault())
                    // A key that fails the basic checks is marked unqualified, and its parts are
                    // cleared so no later step can read them.
                    if (!_valid_value){
                        _isAlgorithmQualified = false
                        parts.clear()
                        return
                    }
                    val parts2_ = key_.uppercase(Locale.getDefault()).split("-").toMutableList()
                    val part3 = parts2_[2]
                    val part4 = parts2_[3]
                    // Groups 3 and 4 are replaced by fixed-shape fragments that keep only the
                    // index characters. For example, "1VG2" becomes "'VGX}" and "ABCD" becomes
                    // "?B&D". The hash therefore covers every character except the four check
                    // characters compared next.
                    parts2_[2] = "'${part3[1]}${part3[2]}X}"
                    parts2_[3] = "?${part4[1]}&${part4[3]}"

                    val modifiedFragment = parts2_.joinToString("-")
                    val md5Hash = generateMD5(modifiedFragment)?.uppercase(Locale.getDefault())

                    md5 = md5Hash
                    if(md5Hash == null){
                        _isAlgorithmQualified = false
                        _valid_value = false
                        return
                    }
                    // Group 3 positions 0 and 3 and group 4 positions 0 and 2 must equal hash
                    // characters 0, 3, 2 and 7, in that order. The hash is uppercased to match the
                    // uppercased parts.
                    if (!(parts[2][0] == md5Hash[0] && parts[2][3] == md5Hash[3] && parts[3][0] == md5Hash[2] && parts[3][2] == md5Hash[7])){
                        _isAlgorithmQualified = false
                        _valid_value = false
                        return
                    }

                    var day2 = 0
                    var month2 = 0
                    var year2 = 0
                    var date2 = 0L
                    var identifier2: String? = null

                    // The issue date comes from the last two characters of group 5.
                    val item = KKKeyItemTime(parts[4])
                    day2 = item.day
                    month2 = item.month
                    year2 = item.year
                    date2 = item.date
                    identifier2 = getIdentifierName(key)
                    identifier = identifier2
                    var validPeriod2 = 0L
                    // Maps the identifier to a validity period in days, using the values listed at
                    // KeyFormatIdentifierList; list entry 6 and null both give 0.
                    if (identifier2 == KeyFormatIdentifier.joinToString("-") || identifier2 == KeyFormatIdentifier2.joinToString("-") || identifier2 == KeyFormatIdentifierMustVerify.joinToString("-")) validPeriod2 = -1L
                    else if (identifier2 == getKeyFormatIdentifierList()[0].joinToString("-")) validPeriod2 = 8L
                    else if (identifier2 == getKeyFormatIdentifierList()[1].joinToString("-")) validPeriod2 = 31L
                    else if (identifier2 == getKeyFormatIdentifierList()[2].joinToString("-")) validPeriod2 =  63L
                    else if (identifier2 == getKeyFormatIdentifierList()[3].joinToString("-")) validPeriod2 =  183L
                    else if (identifier2 == getKeyFormatIdentifierList()[4].joinToString("-")) validPeriod2 =  368L
                    else if (identifier2 == getKeyFormatIdentifierList()[5].joinToString("-")) validPeriod2 =  1104L
                    else if (identifier2 == getKeyFormatIdentifierList()[6].joinToString("-") || identifier2 == null) validPeriod2 =  0L
                    validPeriod = validPeriod2

                    day = day2
                    month = month2
                    year = year2
                    date = date2
                    // A period of 0 disqualifies the key, although the date fields set above are
                    // kept.
                    if (validPeriod == 0L){
                        _isAlgorithmQualified = false
                        _valid_value = false
                    }
                }catch (e:Throwable){

                }
            }

            /**
             * Returns false if the key contains either fixed substring. The match is
             * case-sensitive against the key as given.
             */
            fun isOfflineTag():Boolean{
                if (key.contains("AAE3")) return false
                if (key.contains("EEA6")) return false
                return true
            }
            /**
             * True only when the issue date falls between three days before now and six days after
             * now.
             */
            fun isOffline():Boolean{
                var isOffline = isOfflineTag()
                if (!isOffline) return false
                var curTime = System.currentTimeMillis()
                if ((curTime - (24*60*60*1000L * 3)) <= date && date <= curTime + (6 * 24*60*60*1000L)) {  // 三天
                    return true
                }
                return false
            }

            /**
             * A period of -1 returns the unsigned form of -201, a very large value. Otherwise the
             * remaining milliseconds are rounded up to whole days: 36 hours left gives (129600000
             * + 86399999) / 86400000 = 2. Results below 1 or of 8001 or more clear _valid_value,
             * so reading this property can change valid.
             */
            val daysRemaining: ULong get() {
                if (validPeriod == -1L) return (-201L).toULong()
                if (validPeriod <= 0L) {_valid_value = false; return 0UL}
                var curTime = System.currentTimeMillis()
                // bConfig.realTime replaces the system clock whenever it is above 0xffff.
                if (bConfig.realTime > 0xffff) curTime = bConfig.realTime
                var keyTimeInMillis = this.date + 24*60*60*1000L * this.validPeriod
                var myCurTime = curTime

                var differenceInDays = 0L
                var diffTime = keyTimeInMillis - myCurTime
                if (diffTime <= 0){diffTime = 0}
                if (diffTime> 0 && diffTime <= 86400000){
                    differenceInDays = 1L
                }else{
                    differenceInDays = (diffTime + 86399999)/(24*60*60*1000L)
                }
                if(differenceInDays < 1 || differenceInDays >= 8001){_valid_value = false; return 0UL}
                return differenceInDays.toULong()
            }
            /**
             * Reports only the structural and hash checks, not expiry.
             */
            fun isAlgorithmQualified():Boolean{
                return _isAlgorithmQualified
            }

            /**
             * Formats the issue date using the default locale and time zone.
             */
            fun getStartSdfTime():String{
                val inputSdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                return inputSdf.format(Date(date))
            }
            /**
             * The end date is the issue date plus daysRemaining days, so an expired key shows its
             * start date. A key with no expiry always shows a fixed far-future date.
             */
            fun getEndSdfTime():String{
                if (validPeriod == -1L) return "2099-12-31"
                val inputSdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                return inputSdf.format(Date(date + daysRemaining.toLong() * 24*60*60*1000L))
            }

            /**
             * Reading daysRemaining here can also clear _valid_value as a side effect.
             */
            val valid: Boolean get() {
                if (!_valid_value) return false
                return daysRemaining != 0UL
            }
        }
    }


}
