package belvarel.vitaly.securitytestsmobilegazprom.comparators

import java.util.Comparator

import belvarel.vitaly.securitytestsmobilegazprom.classes.ContentClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.ContentEnum

/**
 * Orders list rows into six groups: the FIX_HEAD header, fixed items by num, the REGULAR_HEAD
 * header, actual items by num, the OLD_HEAD header, then all remaining items by num.
 */
class ContentComparator : Comparator<ContentClass>{
    override fun compare(left: ContentClass, right: ContentClass): Int {
//        Сортировка по жестким заголовкам
        if (left.contentType == ContentEnum.FIX_HEAD) return -1
        // The header checks run before the flag checks, so a header is placed above every item,
        // whatever its flags.
        if (right.contentType == ContentEnum.FIX_HEAD) return 1
//        Сортировка по зафиксированным вопросам
        if (left.isFix && right.isFix && left.num < right.num) return -1
        if (left.isFix && right.isFix && right.num < left.num) return 1
        // Only one side is fixed here, and the fixed side goes first, or both are fixed with equal
        // num and are equal.
        if (left.isFix) return if (right.isFix) 0 else -1
        if (right.isFix) return 1
//        Сортировка по обычным заголовкам
        if (left.contentType == ContentEnum.REGULAR_HEAD) return -1
        if (right.contentType == ContentEnum.REGULAR_HEAD) return 1
//        Сортировка по актуальным вопросам
        if (left.isActual && right.isActual && left.num < right.num) return -1
        if (left.isActual && right.isActual && right.num < left.num) return 1
        // As with fixed items, two actual items with equal num are equal, and a single actual item
        // goes above a non-actual one.
        if (left.isActual) return if (right.isActual) 0 else -1
        if (right.isActual) return 1
//        Сортировка по заголовку "Старые"
        if (left.contentType == ContentEnum.OLD_HEAD) return -1
        if (right.contentType == ContentEnum.OLD_HEAD) return 1
//        Сортировка по старым вопросам
        return left.num.compareTo(right.num)
    }
}
