<jsp:forward page="/HomePage.do"/>
