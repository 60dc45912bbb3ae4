gGameData = [
  {"appId": "wordlink", "androidPackage": "air.com.sylvanplay.goog.wordlink", "name": "Word Link"}
]
