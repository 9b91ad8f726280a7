package app.player;

/**
 * 媒体播放状态
 */
enum PlayerState {

  /**
   * 空闲状态（初始状态，stop会逐渐到该状态）
   */
  IDLE,
  /**
   * 资源准备中状态（prepareAsync之后，播放开始之前）
   */
  PREPARE,
  /**
   * 播放中状态
   */
  PLAY,
  /**
   * 暂停状态
   */
  PAUSE

}
