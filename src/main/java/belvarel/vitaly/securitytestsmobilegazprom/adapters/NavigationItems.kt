/*
 * Builds the fixed navigation list in display order: a header, main entries 1 to 5, a divider, a
 * second header, entries 6 to 9, another divider, and four entries numbered -1 to -4.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import belvarel.vitaly.securitytestsmobilegazprom.classes.NavigationClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.NavigationEnum

fun getNavigationItems() : MutableList<NavigationClass> {
    val items = mutableListOf<NavigationClass>()
    // The same divider object is added at two positions, so a change to it shows in both.
    val line = NavigationClass(0, "", NavigationEnum.LINE)
    items.add(NavigationClass(0, "Основное", NavigationEnum.HEAD))
    items.add(NavigationClass(1, "ЭКЗАМЕН"))
    items.add(NavigationClass(2, "ВОПРОСЫ"))
    items.add(NavigationClass(3, "ОБУЧЕНИЕ"))
    items.add(NavigationClass(4, "ТЕМЫ"))
    items.add(NavigationClass(5, "МАРАФОН"))
    items.add(line)
    items.add(NavigationClass(0, "Дополнительно", NavigationEnum.HEAD))
    items.add(NavigationClass(6, "ПОИСК"))
    items.add(NavigationClass(7, "ИЗБРАННОЕ"))
    items.add(NavigationClass(8, "МОИ ОШИБКИ"))
    items.add(NavigationClass(9, "МОИ ЗАМЕТКИ"))
    items.add(line)
    items.add(NavigationClass(-1, "Настройки"))
    items.add(NavigationClass(-2, "Оценить приложение"))
    items.add(NavigationClass(-3, "Все приложения автора"))
    items.add(NavigationClass(-4, "Версия без рекламы"))
    return items
}
