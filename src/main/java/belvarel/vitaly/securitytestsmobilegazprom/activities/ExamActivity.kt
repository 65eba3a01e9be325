package belvarel.vitaly.securitytestsmobilegazprom.activities

import androidx.appcompat.app.AppCompatActivity

// SKELETON: replaced by its screen's work
class ExamActivity : AppCompatActivity()
