// Stand-in for ML Kit's Text (com.google.mlkit:text-recognition): the text recognized in an image.
package com.google.mlkit.vision.text

class Text(val text: String)
