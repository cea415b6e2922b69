/*
 * Stand-in for the native library "mas" (libmas.so) that storage/cache/Cache loads.
 * Each native method of Cache is handed, with the same name and arguments, to a static method of
 * the Java class libmas.Store (stubs/libmas/java), which keeps the store. Java exceptions thrown there
 * reach the caller unchanged. The natives of the node connectors (mas/NativeCentralNodeConnector,
 * mas/NativeWorkNodeConnector, mas/Connector) go the same way to libmas.Nodes (at the end of this file).
 */
#include <jni.h>

static jclass store;

static jclass storeClass(JNIEnv *env)
{
    if (store == NULL) {
        jclass c = (*env)->FindClass(env, "libmas/Store");
        if (c == NULL) return NULL;
        store = (jclass) (*env)->NewGlobalRef(env, c);
    }
    return store;
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_startTransaction(JNIEnv *env, jobject self)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "startTransaction", "()J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_commitTransaction(JNIEnv *env, jobject self, jlong trid)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "commitTransaction", "(J)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_rollbackTransaction(JNIEnv *env, jobject self, jlong trid)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "rollbackTransaction", "(J)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_deleteObject(JNIEnv *env, jobject self, jlong trid, jlong id)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "deleteObject", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, id);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_deleteInforesource(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "deleteInforesource", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_deleteRelation(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "deleteRelation", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, relationId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_deleteConcept(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "deleteConcept", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, conceptId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_checkType(JNIEnv *env, jobject self, jlong trid, jlong id, jbyte type)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "checkType", "(JJB)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, id, type);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_checkCompatible(JNIEnv *env, jobject self, jlong trid, jlong firstId, jlong secondId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "checkCompatible", "(JJJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, firstId, secondId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_exists(JNIEnv *env, jobject self, jlong trid, jlong id)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "exists", "(JJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, id);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_existsInforesource(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "existsInforesource", "(JJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_existsConcept(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "existsConcept", "(JJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, conceptId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_existsRelation(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "existsRelation", "(JJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, relationId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_collectGarbage(JNIEnv *env, jobject self, jlong trid, jboolean flag)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "collectGarbage", "(JZ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, flag);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInconsistentIrIds(JNIEnv *env, jobject self, jlong trid)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInconsistentIrIds", "(J)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, trid);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_createInforesource(JNIEnv *env, jobject self, jlong trid, jlong metaIrId, jlong metaAxiomId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "createInforesource", "(JJJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, metaIrId, metaAxiomId);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourcesIds(JNIEnv *env, jobject self, jlong trid)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourcesIds", "(J)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, trid);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getMetaInforesourceId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getMetaInforesourceId", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setMetaInforesourceId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jlong metaInforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setMetaInforesourceId", "(JJJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId, metaInforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_markPersistent(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "markPersistent", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_resetPersistent(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "resetPersistent", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_isPersistent(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "isPersistent", "(JJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setInforesourceOwnerId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jlong ownerId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setInforesourceOwnerId", "(JJJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId, ownerId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceOwnerId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceOwnerId", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_isInforesourceOwner(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jlong userId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "isInforesourceOwner", "(JJJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId, userId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setInforesourcePrivacyState(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jboolean state)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setInforesourcePrivacyState", "(JJZ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId, state);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourcePrivacyState(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourcePrivacyState", "(JJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setInforesourceInPersonalFund(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jboolean inPersonalFund)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setInforesourceInPersonalFund", "(JJZ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId, inPersonalFund);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_isInforesourceInPersonalFund(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "isInforesourceInPersonalFund", "(JJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setInforesourceLockState(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jboolean locked)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setInforesourceLockState", "(JJZ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId, locked);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceLockState(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceLockState", "(JJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_addInforesourceReadUserId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jlong userId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "addInforesourceReadUserId", "(JJJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId, userId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_addInforesourceWriteUserId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jlong userId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "addInforesourceWriteUserId", "(JJJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId, userId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_removeInforesourceReadUserId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jlong userId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "removeInforesourceReadUserId", "(JJJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId, userId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_removeInforesourceWriteUserId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jlong userId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "removeInforesourceWriteUserId", "(JJJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId, userId);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceReadUserIds(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceReadUserIds", "(JJ)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_isInforesourceReadUser(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jlong userId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "isInforesourceReadUser", "(JJJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId, userId);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceWriteUserIds(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceWriteUserIds", "(JJ)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_isInforesourceWriteUser(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jlong userId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "isInforesourceWriteUser", "(JJJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId, userId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_clearInforesourceReadUserIds(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "clearInforesourceReadUserIds", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_clearInforesourceWriteUserIds(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "clearInforesourceWriteUserIds", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceDate(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceDate", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceModificationDate(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceModificationDate", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceCreationDate(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceCreationDate", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jstring JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceLanguageCode(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceLanguageCode", "(JJ)Ljava/lang/String;")) == NULL) return 0;
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setInforesourceLanguageCode(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jstring languageCode)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setInforesourceLanguageCode", "(JJLjava/lang/String;)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId, languageCode);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceLangResourcesIrId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceLangResourcesIrId", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setInforesourceLangResourcesIrId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jlong langResourcesIrId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setInforesourceLangResourcesIrId", "(JJJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId, langResourcesIrId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_removeInforesourceLangResourcesIrId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "removeInforesourceLangResourcesIrId", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setInforesourceFormulasIrId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jlong formulasIrId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setInforesourceFormulasIrId", "(JJJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId, formulasIrId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_removeInforesourceFormulasIrId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "removeInforesourceFormulasIrId", "(JJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceFormulasIrId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceFormulasIrId", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_addInforesourceContextIrId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jlong contextIrId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "addInforesourceContextIrId", "(JJJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId, contextIrId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_removeInforesourceContextIrId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jlong contextIrId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "removeInforesourceContextIrId", "(JJJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId, contextIrId);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceContextIrIds(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceContextIrIds", "(JJ)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceContextedIrIds(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceContextedIrIds", "(JJ)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_isSystemInforesource(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "isSystemInforesource", "(JJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setSystemInforesource(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jboolean system)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setSystemInforesource", "(JJZ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId, system);
}

JNIEXPORT jbyte JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getConceptsQuotaFactor(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getConceptsQuotaFactor", "(JJ)B")) == NULL) return 0;
    return (*env)->CallStaticByteMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setConceptsQuotaFactor(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jbyte factor)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setConceptsQuotaFactor", "(JJB)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId, factor);
}

JNIEXPORT jbyte JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getRelationsQuotaFactor(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getRelationsQuotaFactor", "(JJ)B")) == NULL) return 0;
    return (*env)->CallStaticByteMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setRelationsQuotaFactor(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jbyte factor)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setRelationsQuotaFactor", "(JJB)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId, factor);
}

JNIEXPORT jbyte JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getSizeQuotaFactor(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getSizeQuotaFactor", "(JJ)B")) == NULL) return 0;
    return (*env)->CallStaticByteMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setSizeQuotaFactor(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jbyte factor)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setSizeQuotaFactor", "(JJB)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId, factor);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceByteSize(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceByteSize", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jstring JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceOperationsInfo(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceOperationsInfo", "(JJ)Ljava/lang/String;")) == NULL) return 0;
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setInforesourceOperationsInfo(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jstring info)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setInforesourceOperationsInfo", "(JJLjava/lang/String;)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId, info);
}

JNIEXPORT jobject JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceOperationsSource(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceOperationsSource", "(JJ)Ljava/lang/Object;")) == NULL) return 0;
    return (jobject) (*env)->CallStaticObjectMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setInforesourceOperationsSource(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jbyteArray source)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setInforesourceOperationsSource", "(JJ[B)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId, source);
}

JNIEXPORT jobject JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceOperationsBytecode(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceOperationsBytecode", "(JJ)Ljava/lang/Object;")) == NULL) return 0;
    return (jobject) (*env)->CallStaticObjectMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setInforesourceOperationsBytecode(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jbyteArray bytecode)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setInforesourceOperationsBytecode", "(JJ[B)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId, bytecode);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_createConcept(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jbyte conceptType)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "createConcept", "(JJB)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, inforesourceId, conceptType);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceConceptsAmount(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceConceptsAmount", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceConceptsIds(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceConceptsIds", "(JJ)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jbyte JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getConceptType(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getConceptType", "(JJ)B")) == NULL) return 0;
    return (*env)->CallStaticByteMethod(env, c, m, trid, conceptId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getRootId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getRootId", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getMetaRootId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getMetaRootId", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setMetaRootId(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId, jlong metaRootId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setMetaRootId", "(JJJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId, metaRootId);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getOutcomingRelationsIds(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getOutcomingRelationsIds", "(JJ)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, trid, conceptId);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getOutcomingRelationsIdsByMeta(JNIEnv *env, jobject self, jlong trid, jlong conceptId, jlong metaId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getOutcomingRelationsIdsByMeta", "(JJJ)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, trid, conceptId, metaId);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getOutcomingRelationsRangeIds(JNIEnv *env, jobject self, jlong trid, jlong conceptId, jlong rangeStart, jlong rangeEnd)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getOutcomingRelationsRangeIds", "(JJJJ)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, trid, conceptId, rangeStart, rangeEnd);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getOutcomingRelationsAmount(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getOutcomingRelationsAmount", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, conceptId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getDirectSuccessorId(JNIEnv *env, jobject self, jlong trid, jlong conceptId, jobject key, jbyte type)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getDirectSuccessorId", "(JJLjava/lang/Object;B)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, conceptId, key, type);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getDirectSuccessorIdByMeta(JNIEnv *env, jobject self, jlong trid, jlong conceptId, jobject meta, jbyte type)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getDirectSuccessorIdByMeta", "(JJLjava/lang/Object;B)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, conceptId, meta, type);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getDirectSuccessorsIdsByMeta(JNIEnv *env, jobject self, jlong trid, jlong conceptId, jobject meta, jbyte type)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getDirectSuccessorsIdsByMeta", "(JJLjava/lang/Object;B)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, trid, conceptId, meta, type);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getDirectSuccessorsIds(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getDirectSuccessorsIds", "(JJ)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, trid, conceptId);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getIncomingRelationsIds(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getIncomingRelationsIds", "(JJ)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, trid, conceptId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setConceptComment(JNIEnv *env, jobject self, jlong trid, jlong conceptId, jstring comment)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setConceptComment", "(JJLjava/lang/String;)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, conceptId, comment);
}

JNIEXPORT jstring JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getConceptComment(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getConceptComment", "(JJ)Ljava/lang/String;")) == NULL) return 0;
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m, trid, conceptId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setConceptName(JNIEnv *env, jobject self, jlong trid, jlong conceptId, jstring name)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setConceptName", "(JJLjava/lang/String;)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, conceptId, name);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache__1debug_1resetConceptNameValue(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "_debug_resetConceptNameValue", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, conceptId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setConceptClonedName(JNIEnv *env, jobject self, jlong trid, jlong conceptId, jlong sourceConceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setConceptClonedName", "(JJJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, conceptId, sourceConceptId);
}

JNIEXPORT jobject JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getConceptName(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getConceptName", "(JJ)Ljava/lang/Object;")) == NULL) return 0;
    return (jobject) (*env)->CallStaticObjectMethod(env, c, m, trid, conceptId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setConceptTerminalSortType(JNIEnv *env, jobject self, jlong trid, jlong conceptId, jbyte sortType)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setConceptTerminalSortType", "(JJB)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, conceptId, sortType);
}

JNIEXPORT jbyte JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getConceptTerminalSortType(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getConceptTerminalSortType", "(JJ)B")) == NULL) return 0;
    return (*env)->CallStaticByteMethod(env, c, m, trid, conceptId);
}

JNIEXPORT jobject JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getConceptTerminalValueValue(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getConceptTerminalValueValue", "(JJ)Ljava/lang/Object;")) == NULL) return 0;
    return (jobject) (*env)->CallStaticObjectMethod(env, c, m, trid, conceptId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setConceptTerminalValueValue(JNIEnv *env, jobject self, jlong trid, jlong conceptId, jobject value)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setConceptTerminalValueValue", "(JJLjava/lang/Object;)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, conceptId, value);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setConceptTerminalValueClonedValue(JNIEnv *env, jobject self, jlong trid, jlong conceptId, jlong sourceConceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setConceptTerminalValueClonedValue", "(JJJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, conceptId, sourceConceptId);
}

JNIEXPORT jbyte JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getConceptTerminalValueType(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getConceptTerminalValueType", "(JJ)B")) == NULL) return 0;
    return (*env)->CallStaticByteMethod(env, c, m, trid, conceptId);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getClonedConceptsIds(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getClonedConceptsIds", "(JJ)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, trid, conceptId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getClonedConceptsAmount(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getClonedConceptsAmount", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, conceptId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getOriginalConceptId(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getOriginalConceptId", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, conceptId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setConceptCreatorId(JNIEnv *env, jobject self, jlong trid, jlong conceptId, jlong creatorId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setConceptCreatorId", "(JJJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, conceptId, creatorId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getConceptCreatorId(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getConceptCreatorId", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, conceptId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getConceptCreationDate(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getConceptCreationDate", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, conceptId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setConceptModificationInfo(JNIEnv *env, jobject self, jlong trid, jlong conceptId, jlong modifierId, jbyte modificationType)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setConceptModificationInfo", "(JJJB)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, conceptId, modifierId, modificationType);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getConceptModifierId(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getConceptModifierId", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, conceptId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getConceptModificationDate(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getConceptModificationDate", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, conceptId);
}

JNIEXPORT jbyte JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getConceptModificationType(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getConceptModificationType", "(JJ)B")) == NULL) return 0;
    return (*env)->CallStaticByteMethod(env, c, m, trid, conceptId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_createRelation(JNIEnv *env, jobject self, jlong trid, jlong beginId, jlong endId, jlong metaIrId, jlong metaRelationId, jbyte sp, jboolean flag)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "createRelation", "(JJJJJBZ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, beginId, endId, metaIrId, metaRelationId, sp, flag);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceRelationsAmount(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceRelationsAmount", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInforesourceRelationsIds(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInforesourceRelationsIds", "(JJ)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT jobject JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getRelationData(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getRelationData", "(JJ)Lru/taldelin/iacp/is/iacpaas/storage/data/RelationData;")) == NULL) return 0;
    return (jobject) (*env)->CallStaticObjectMethod(env, c, m, trid, relationId);
}

JNIEXPORT jbyte JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getRelationEndSp(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getRelationEndSp", "(JJ)B")) == NULL) return 0;
    return (*env)->CallStaticByteMethod(env, c, m, trid, relationId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getRelationEndId(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getRelationEndId", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, relationId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getRelationBeginId(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getRelationBeginId", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, relationId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getMetaRelationId(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getMetaRelationId", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, relationId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_markCreateLinkWhenGenerate(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "markCreateLinkWhenGenerate", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, relationId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_removeMarkCreateLinkWhenGenerate(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "removeMarkCreateLinkWhenGenerate", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, relationId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_isMarkedCreateLinkWhenGenerate(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "isMarkedCreateLinkWhenGenerate", "(JJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, relationId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_markCreateConceptWhenGenerate(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "markCreateConceptWhenGenerate", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, relationId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_removeMarkCreateConceptWhenGenerate(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "removeMarkCreateConceptWhenGenerate", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, relationId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_isMarkedCreateConceptWhenGenerate(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "isMarkedCreateConceptWhenGenerate", "(JJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, relationId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_markCreateClonedConceptWhenGenerate(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "markCreateClonedConceptWhenGenerate", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, relationId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_removeMarkCreateClonedConceptWhenGenerate(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "removeMarkCreateClonedConceptWhenGenerate", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, relationId);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_isMarkedCreateClonedConceptWhenGenerate(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "isMarkedCreateClonedConceptWhenGenerate", "(JJ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, relationId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setAllMarks(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setAllMarks", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, relationId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_removeAllMarks(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "removeAllMarks", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, relationId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setRelationEndSp(JNIEnv *env, jobject self, jlong trid, jlong relationId, jbyte sp)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setRelationEndSp", "(JJB)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, relationId, sp);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setMetaRelationId(JNIEnv *env, jobject self, jlong trid, jlong relationId, jlong metaRelationId, jboolean flag)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setMetaRelationId", "(JJJZ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, relationId, metaRelationId, flag);
}

JNIEXPORT jboolean JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_moveRelation(JNIEnv *env, jobject self, jlong trid, jlong relationId, jlong targetId, jboolean firstFlag, jboolean secondFlag)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "moveRelation", "(JJJZZ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, c, m, trid, relationId, targetId, firstFlag, secondFlag);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setRelationComment(JNIEnv *env, jobject self, jlong trid, jlong relationId, jstring comment)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setRelationComment", "(JJLjava/lang/String;)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, relationId, comment);
}

JNIEXPORT jstring JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getRelationComment(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getRelationComment", "(JJ)Ljava/lang/String;")) == NULL) return 0;
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m, trid, relationId);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getGeneratedRelationsIds(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getGeneratedRelationsIds", "(JJ)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, trid, relationId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getGeneratedRelationsAmount(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getGeneratedRelationsAmount", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, relationId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache__1debug_1addGeneratedRelationId(JNIEnv *env, jobject self, jlong trid, jlong relationId, jlong generatedRelationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "_debug_addGeneratedRelationId", "(JJJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, relationId, generatedRelationId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setRelationCreatorId(JNIEnv *env, jobject self, jlong trid, jlong relationId, jlong creatorId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setRelationCreatorId", "(JJJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, relationId, creatorId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getRelationCreatorId(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getRelationCreatorId", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, relationId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getRelationCreationDate(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getRelationCreationDate", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, relationId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_setRelationModificationInfo(JNIEnv *env, jobject self, jlong trid, jlong relationId, jlong modifierId, jbyte modificationType)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "setRelationModificationInfo", "(JJJB)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, relationId, modifierId, modificationType);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getRelationModifierId(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getRelationModifierId", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, relationId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getRelationModificationDate(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getRelationModificationDate", "(JJ)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid, relationId);
}

JNIEXPORT jbyte JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getRelationModificationType(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getRelationModificationType", "(JJ)B")) == NULL) return 0;
    return (*env)->CallStaticByteMethod(env, c, m, trid, relationId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_deleteOutcomingRelationsAndEndTerminalsStartPack(JNIEnv *env, jobject self, jlong trid, jlong conceptId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "deleteOutcomingRelationsAndEndTerminalsStartPack", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, conceptId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_init(JNIEnv *env, jobject self, jstring cacheFilename, jstring initialInforesourceName)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "init", "(Ljava/lang/String;Ljava/lang/String;)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, cacheFilename, initialInforesourceName);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_createFundStructureInforesource(JNIEnv *env, jobject self, jlong trid, jlong id)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "createFundStructureInforesource", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, id);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getFundStructureInforesourceId(JNIEnv *env, jobject self, jlong trid)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getFundStructureInforesourceId", "(J)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, trid);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache__1debug_1cleanAllListedIds(JNIEnv *env, jobject self, jlong trid)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "_debug_cleanAllListedIds", "(J)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache__1debug_1deleteOrphanedRelation(JNIEnv *env, jobject self, jlong trid, jlong relationId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "_debug_deleteOrphanedRelation", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, relationId);
}

JNIEXPORT jint JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache__1debug_1getRefsCount(JNIEnv *env, jobject self, jlong trid, jlong id)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "_debug_getRefsCount", "(JJ)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, c, m, trid, id);
}

JNIEXPORT jint JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache__1debug_1getIrFreeNodesAmount(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "_debug_getIrFreeNodesAmount", "(JJ)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_mergeIrFreeNodes(JNIEnv *env, jobject self, jlong trid, jlong inforesourceId)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "mergeIrFreeNodes", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, trid, inforesourceId);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_close(JNIEnv *env, jclass cls)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "close", "()V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_cache_Cache_getInitialInforesourceRoot(JNIEnv *env, jobject self)
{
    static jmethodID m;
    jclass c = storeClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "getInitialInforesourceRoot", "()J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_storage_ModificationTypeValues_dummy(JNIEnv *env, jobject self)
{
}

/*
 * The node dispatcher natives (mas/NativeCentralNodeConnector, mas/NativeWorkNodeConnector, mas/Connector),
 * each handed to the static method of the same name in libmas.Nodes.
 */
static jclass nodes;

static jclass nodesClass(JNIEnv *env)
{
    if (nodes == NULL) {
        jclass c = (*env)->FindClass(env, "libmas/Nodes");
        if (c == NULL) return NULL;
        nodes = (jclass) (*env)->NewGlobalRef(env, c);
    }
    return nodes;
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_mas_NativeCentralNodeConnector_initDispatcher(JNIEnv *env, jobject self, jint workNodeCount)
{
    static jmethodID m;
    jclass c = nodesClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "initDispatcher", "(I)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, workNodeCount);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_mas_NativeCentralNodeConnector_internalWaitWorkNodeConnecting(JNIEnv *env, jobject self, jlong dispatcher)
{
    static jmethodID m;
    jclass c = nodesClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "internalWaitWorkNodeConnecting", "(J)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, dispatcher);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_mas_NativeCentralNodeConnector_internalRunProductionBlock(JNIEnv *env, jobject self, jlong dispatcher, jlong workNodeId, jlong ptcbInst, jlong prevPtcbStInst, jlong ptcbA2St, jlong ptcbA2StIn)
{
    static jmethodID m;
    jclass c = nodesClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "internalRunProductionBlock", "(JJJJJJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, dispatcher, workNodeId, ptcbInst, prevPtcbStInst, ptcbA2St, ptcbA2StIn);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_mas_NativeCentralNodeConnector_internalGetWorkNodeIds(JNIEnv *env, jobject self, jlong dispatcher)
{
    static jmethodID m;
    jclass c = nodesClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "internalGetWorkNodeIds", "(J)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, dispatcher);
}

JNIEXPORT jlongArray JNICALL Java_ru_taldelin_iacp_is_iacpaas_mas_NativeCentralNodeConnector_internalGetFreeWorkNodeIds(JNIEnv *env, jobject self, jlong dispatcher)
{
    static jmethodID m;
    jclass c = nodesClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "internalGetFreeWorkNodeIds", "(J)[J")) == NULL) return 0;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, dispatcher);
}

JNIEXPORT jobject JNICALL Java_ru_taldelin_iacp_is_iacpaas_mas_NativeCentralNodeConnector_internalWaitResult(JNIEnv *env, jobject self, jlong dispatcher)
{
    static jmethodID m;
    jclass c = nodesClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "internalWaitResult", "(J)Lru/taldelin/iacp/is/iacpaas/mas/ReturnResultInfo;")) == NULL) return 0;
    return (*env)->CallStaticObjectMethod(env, c, m, dispatcher);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_mas_NativeCentralNodeConnector_test_1internalPong(JNIEnv *env, jobject self, jlong dispatcher, jlong workNodeId)
{
    static jmethodID m;
    jclass c = nodesClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "test_internalPong", "(JJ)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, dispatcher, workNodeId);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_mas_NativeCentralNodeConnector_test_1internalWaitPing(JNIEnv *env, jobject self, jlong dispatcher)
{
    static jmethodID m;
    jclass c = nodesClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "test_internalWaitPing", "(J)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, dispatcher);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_mas_NativeWorkNodeConnector_initDispatcher(JNIEnv *env, jobject self, jlong dispatcherPtr, jint threadsCount)
{
    static jmethodID m;
    jclass c = nodesClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "initDispatcher", "(JI)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, dispatcherPtr, threadsCount);
}

JNIEXPORT jobject JNICALL Java_ru_taldelin_iacp_is_iacpaas_mas_NativeWorkNodeConnector_internalWaitRunProductionBlock(JNIEnv *env, jobject self, jlong dispatcherPtr)
{
    static jmethodID m;
    jclass c = nodesClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "internalWaitRunProductionBlock", "(J)Lru/taldelin/iacp/is/iacpaas/mas/ProductionBlockInfo;")) == NULL) return 0;
    return (*env)->CallStaticObjectMethod(env, c, m, dispatcherPtr);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_mas_NativeWorkNodeConnector_internalReturnResult(JNIEnv *env, jobject self, jlong blockPtr, jlongArray agents, jlongArray messages)
{
    static jmethodID m;
    jclass c = nodesClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "internalReturnResult", "(J[J[J)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, blockPtr, agents, messages);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_mas_NativeWorkNodeConnector_internalReturnFailResult(JNIEnv *env, jobject self, jlong blockPtr, jstring failureMessage, jlongArray agents, jlongArray messages)
{
    static jmethodID m;
    jclass c = nodesClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "internalReturnFailResult", "(JLjava/lang/String;[J[J)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, blockPtr, failureMessage, agents, messages);
}

JNIEXPORT jlong JNICALL Java_ru_taldelin_iacp_is_iacpaas_mas_NativeWorkNodeConnector_internalGetId(JNIEnv *env, jobject self, jlong ptr)
{
    static jmethodID m;
    jclass c = nodesClass(env);
    if (c == NULL) return 0;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "internalGetId", "(J)J")) == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, c, m, ptr);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_mas_NativeWorkNodeConnector_test_1internalPing(JNIEnv *env, jobject self, jlong ptr)
{
    static jmethodID m;
    jclass c = nodesClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "test_internalPing", "(J)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, ptr);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_mas_NativeWorkNodeConnector_test_1internalWaitPong(JNIEnv *env, jobject self, jlong ptr)
{
    static jmethodID m;
    jclass c = nodesClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "test_internalWaitPong", "(J)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, ptr);
}

JNIEXPORT void JNICALL Java_ru_taldelin_iacp_is_iacpaas_mas_Connector_internalFree(JNIEnv *env, jobject self, jlong diNativePtr)
{
    static jmethodID m;
    jclass c = nodesClass(env);
    if (c == NULL) return;
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, c, "internalFree", "(J)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, diNativePtr);
}
