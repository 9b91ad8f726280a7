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
   * 播放中状态
   */
  PLAY,
  /**
   * 暂停状态
   */
  PAUSE

}
