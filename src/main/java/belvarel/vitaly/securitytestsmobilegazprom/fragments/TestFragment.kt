package belvarel.vitaly.securitytestsmobilegazprom.fragments

import androidx.fragment.app.Fragment
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass

// SKELETON: replaced by the test-page work (issue 4)
class TestFragment : Fragment() {
    companion object {
        fun newFragment(question: QuestionClass): TestFragment = TestFragment()
    }
}
