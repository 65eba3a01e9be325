/*
 * Holds the state of one test run: its questions with the user's answer choices, the current
 * position, timing, pass thresholds and statistics. Counts and percentages are recomputed from
 * questions on every read, so they follow answer changes without being stored. Navigation starts
 * from currentNum, from which currentQuestion and nextQuestionPosition are found. Time counts up
 * through upSecond, and a set fullSecond acts as a limit read by isTimeLost, the accept checks and
 * getTimerString.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

import java.io.Serializable
import java.util.UUID

import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.services.getSecondToTimeString

class TestClass() : Serializable {
    var guid: String = UUID.randomUUID().toString()
    var testType: TestType = TestType.NONE
    var originTestType: TestType = TestType.NONE
    /**
     * 1-based position; currentListNum subtracts one to give the index into questions.
     */
    var currentNum: Int = 1
    var categoryGuid: String = ""
    var categoryId: Int = 0
    var categoryText: String = ""
    var isTestActive: Boolean = true
    var placesList: MutableList<String> = mutableListOf()
    var justErrorResult: String = ""
    var currentStageNum: Int = -1
    val currentListNum: Int get() {
        return currentNum - 1
    }
    var questions: MutableList<QuestionClass> = mutableListOf()
    val errorCount: Int get() {
        // Counts chosen wrong answers, not questions, so one question with two wrong picks adds
        // two.
        return questions.map { it.answers }.flatten().filter { it.isUserChoose && !it.isTrue }.size
    }
    val percentError: Double get() {
        // Example: 3 errors in 20 questions gives 3 / 0.2 = 15.0; with no questions the Double
        // division gives NaN or Infinity.
        return errorCount / (questionsCount / 100.0)
    }
    val trueCount: Int get() {
        return questions.map { it.answers }.flatten().filter { it.isUserChoose && it.isTrue }.size
    }
    val percentTrue: Double get() {
        return trueCount / (questionsCount / 100.0)
    }
    val emptyCount: Int get() {
        return questions.filter { !it.isQuestionComplete }.size
    }
    val percentEmpty: Double get() {
        return emptyCount / (questionsCount / 100.0)
    }
    val percentComplete: Double get() {
        return questionsCompleteCount / (questionsCount / 100.0)
    }
    val questionsCount: Int get() {
        return questions.size
    }
    val questionsCompleteCount: Int get() {
        return questions.filter { it.isQuestionComplete }.size
    }
    val currentQuestion: QuestionClass get() {
        return questions[currentListNum]
    }
    val isCurrentQuestionComplete: Boolean get() {
        return currentQuestion.isQuestionComplete
    }
    val isTestComplete: Boolean get() {
        return questions.filter { it.isQuestionComplete }.size == questionsCount
    }
    val isErrorExist: Boolean get() {
        return errorCount > 0
    }
    // First incomplete question after the current one, otherwise the first incomplete question
    val nextQuestionPosition: Int get() {
        // Order is by ids, not by list position; the fallback first throws if every question is
        // complete.
        return if (questions.any { !it.isQuestionComplete && it.ids > currentQuestion.ids }) {
            questions.first { !it.isQuestionComplete && it.ids > currentQuestion.ids }.listPosition
        } else {
            questions.first { !it.isQuestionComplete }.listPosition
        }
    }
    var originalQuestions: MutableList<QuestionClass>? = null
    var errorAccept: Int = -1
    var percentAccept: Double = -1.0
    var second: Int = -1
    /**
     * -1 means no time limit, which both isTimeLost and getTimerString check.
     */
    var fullSecond: Int = -1
    val isTimeLost: Boolean get() {
        // Needs second to reach fullSecond exactly, e.g. 600 of 600.
        return fullSecond != -1 && (fullSecond - second) == 0
    }
    val isAcceptExamTest: Boolean get() {
        // With errorAccept left at -1 this is false, since errorCount is never negative.
        return !isTimeLost && errorCount <= errorAccept
    }
    val isAcceptPercentTest: Boolean get() {
        return !isTimeLost && percentError <= percentAccept
    }
    fun upSecond() {
        second++
    }
    fun getTimerString(ignoreDownTime: Boolean = false): String {
        // Shows remaining time, e.g. 600 - 45 = 555, only while a limit is set, the test is active
        // and ignoreDownTime is false; otherwise shows elapsed seconds.
        return getSecondToTimeString(if (fullSecond != -1 && !ignoreDownTime && isTestActive) (fullSecond - second) else second)
    }
    var testExamStatistic: StatisticClass = StatisticClass(0, 0)
    var errorExamStatistic : StatisticClass = StatisticClass(0, 0)
    var changesExamPair: Pair<Double, Double> = Pair(0.0, 0.0)
    var isTestCancel: Boolean = false
    var currentTestProgressEducate: Boolean = false
    var currentTestEndEducate: Boolean = false
    var isThemeExist: Boolean = false
}
