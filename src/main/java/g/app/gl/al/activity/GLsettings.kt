package g.app.gl.al.activity

import androidx.appcompat.app.AppCompatActivity

/** The launcher's section settings (extra "which"). */
class GLsettings : AppCompatActivity()
